/*
 * Concrete application class that supplies ExcusesFlavour as its flavor.
 */
package com.renrerio.skills

class ExcusesApp : AppBase() {
    override val flavor = ExcusesFlavour
}
