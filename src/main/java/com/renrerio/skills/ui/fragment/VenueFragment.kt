/*
 * Shows one venue's details in a fragment built by newInstance, which puts the venue and a send
 * flag into the arguments. onCreate reads them back, and onActivityCreated fills the inflated
 * layout: up to three pictures, the address and static map, a send-to-chat button, contact buttons
 * and a time line. Taps start external activities through Intents or broadcast the venue as a
 * message. Contact behaviour lives in the Contact enum, and each constant supplies its own intent
 * or action.
 */
package com.renrerio.skills.ui.fragment

import android.app.Activity
import android.app.Fragment
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.meldevel.base.R
import com.renrerio.skills.entity.Venue
import com.renrerio.skills.message.BroadcastSendVenueMessage
import com.renrerio.skills.message.SEND_MESSAGE_VENUE
import com.renrerio.skills.misc.ExternalIntents
import com.renrerio.skills.misc.ifPresent
import com.renrerio.skills.misc.or
import com.renrerio.skills.ui.component.StaticMapGradient
import com.renrerio.skills.ui.component.loadUserpicInto
import com.squareup.picasso.Picasso
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import vc.rux.kotan.LazyView
import vc.rux.kotan.onClick
import vc.rux.kotan.onLongClick
import vc.rux.kotan.setVisibility
import vc.rux.kotan.toastShort

class VenueFragment : Fragment() {
    var venue: Venue? = null
    var canSend = true
    val imageAddress by LazyView<StaticMapGradient>(R.id.venueFragmentImageAddress)
    val timeString by LazyView<TextView>(R.id.venueFragmentTime)
    val socialButtons by LazyView<LinearLayout>(R.id.venueFragmentSocialButtons)
    val title: String
        get() = venue?.name ?: ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both values come only from the arguments bundle, so the fragment needs newInstance or an
        // equivalent bundle to have a venue.
        venue = arguments?.getSerializable(KEY_VENUE) as Venue?
        canSend = arguments?.getSerializable(KEY_CAN_SEND) as Boolean? or true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.venue_fragment, null)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Throws if the arguments held no venue, so every later step can assume a non-null venue.
        val v = venue!!
        val activity = activity
        // Pictures fill the three image slots in order, and slots beyond the list size are left
        // untouched.
        if (v.pictures.isNotEmpty()) {
            Picasso.with(activity).loadUserpicInto(v.pictures[0].url, view.findViewById(R.id.venueFragmentImage1) as ImageView)
        }
        if (v.pictures.size > 1) {
            Picasso.with(activity).loadUserpicInto(v.pictures[1].url, view.findViewById(R.id.venueFragmentImage2) as ImageView)
        }
        if (v.pictures.size > 2) {
            Picasso.with(activity).loadUserpicInto(v.pictures[2].url, view.findViewById(R.id.venueFragmentImage3) as ImageView)
        }

        (view.findViewById(R.id.venueFragmentTextAddress) as TextView).text = v.location.address
        imageAddress.setLocation(v.location.latitude, v.location.longitude)
        imageAddress.onClick {
            // For latitude 55.75, longitude 37.62 and name Cafe this yields
            // geo:55.75,37.62?q=55.75,37.62(Cafe); the name is URI-encoded so spaces or brackets
            // cannot break the query.
            val loc = "${v.location.latitude},${v.location.longitude}"
            safeIntentLaunch(Intent(Intent.ACTION_VIEW).setData(Uri.parse("geo:$loc?q=$loc(${Uri.encode(v.name)})")))
        }
        view.findViewById<View>(R.id.venueFragmentSendToChat)
                .setVisibility(canSend)
                .onClick {
                    // Broadcasts the venue rather than opening a chat here, so whatever receives
                    // SEND_MESSAGE_VENUE decides what to do with it.
                    SEND_MESSAGE_VENUE.sendBroadcast(activity,
                            BroadcastSendVenueMessage(v)
                    )
                }

        // Adds a contact button for every non-empty contact value
        val addContactButton: (String?, Contact) -> Unit = { value, contact ->
            val field = value ?: ""
            if (!field.isEmpty()) {
                val btn = contactButtonFactory(contact.iconId, resources.getText(contact.labelStringId)).apply {
                    onLongClick {
                        activity?.toastShort(contact.hintStringId)
                        true
                    }
                    onClick {
                        try {
                            // Here value is non-null because field was non-empty. Only
                            // ActivityNotFoundException is caught, so other failures from doAction
                            // propagate.
                            contact.doAction(activity, value!!)
                        } catch (e: ActivityNotFoundException) {
                            activity?.toastShort(R.string.contactErrorLaunchExternalAll)
                        }
                    }
                }
                socialButtons.addView(btn)
            }
        }

        // Clears old buttons first so a repeated onActivityCreated does not stack duplicates.
        socialButtons.removeAllViews()
        v.contacts.ifPresent { c ->
            addContactButton(c.email, Contact.EMAIL)
            addContactButton(c.phone, Contact.PHONE)
            addContactButton(c.website, Contact.WEBSITE)
        }

        // Events show a start–end range only when both dates are set. Places show status from
        // today's hours, and anything else shows nothing.
        val visibleTime: String = if ((v.isEvent && v.event?.dateStart != null) && v.event?.dateEnd != null) {
            "${eventDateFormat(v.event!!.dateStart!!)} - ${eventDateFormat(v.event!!.dateEnd!!)}"
        } else if (v.isPlace && v.place?.hours != null) {
            try {
                // A missing today entry throws here and, like an invalid span, falls through to
                // the catch, giving an empty string.
                val hrs = v.place!!.hours.today!!
                if (hrs.valid or false) {
                    val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
                    val m = Calendar.getInstance().get(Calendar.MINUTE)
                    // With hours 09:00–18:00, 08:30 gives Opens at, 09:00 counts as open, 18:00 is
                    // still open because only minutes past toMinutes close, and 18:01 gives
                    // Closed.
                    if (h < hrs.fromHours || (h == hrs.fromHours && m < hrs.fromMinutes)) "Opens at ${venueTimeFormat.format(hrs.todayFrom)}"
                    else if (h > hrs.toHours || (h == hrs.toHours && m > hrs.toMinutes)) "Closed"
                    else "Open until ${venueTimeFormat.format(hrs.todayTo)}"
                }
                else throw IllegalArgumentException("Not valid timespan")
            } catch (e: Exception) {
                ""
            }
        } else {
            ""
        }
        timeString.text=visibleTime
        // The time view's visibility follows whether any text was produced, so a blank result
        // leaves no empty row.
        timeString.setVisibility(visibleTime.isNotBlank())
    }

    /**
     * Any exception from startActivity, not just a missing handler, becomes a short toast instead
     * of a crash.
     */
    private fun safeIntentLaunch(intent: Intent) {
        try {
            startActivity(intent)
        } catch (e: Exception) {
            activity?.toastShort(R.string.contactErrorLaunchExternalAll)
        }
    }

    private fun contactButtonFactory(icon: Int, label: CharSequence): View =
            LayoutInflater.from(activity).inflate(R.layout.btn_contact, null).apply {
                (findViewById(R.id.btnContactButton) as ImageView).setImageResource(icon)
                (findViewById(R.id.btnContactLabel) as TextView).text = label
                // Weight 1 makes all contact buttons share the container's space equally.
                layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1.0f)
            }

    enum class Contact(
            val iconId: Int,
            val hintStringId: Int,
            val labelStringId: Int
    ) {
        WEBSITE(R.drawable.ic_contact_website,
                R.string.contactHintWebsite,
                R.string.contactHintWebsiteLabel) {
            override fun makeIntent(arg: String) = Intent(Intent.ACTION_VIEW, Uri.parse(arg))
        },
        PHONE(R.drawable.ic_contact_call,
                R.string.contactHintCall,
                R.string.contactHintCallLabel) {
            override fun makeIntent(arg: String) = Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:$arg"))
        },
        EMAIL(R.drawable.ic_contact_email,
                R.string.contactHintEmail,
                R.string.contactHintEmailLabel) {
            // EMAIL's intent is a blank placeholder. Its doAction override opens the mail client
            // with a default subject and body, so makeIntent is never used for it.
            override fun makeIntent(arg: String) = Intent()
            override fun doAction(activity: Activity, arg: String) {
                ExternalIntents.openEmailClient(activity, arg,
                        activity.getString(R.string.contactEmailDefaultSubject),
                        activity.getString(R.string.contactEmailDefaultBody)
                )
            }
        };

        abstract fun makeIntent(arg: String): Intent

        /**
         * By default each constant turns the raw contact string into an intent and starts it, and
         * this throws ActivityNotFoundException when nothing can handle it.
         */
        open fun doAction(activity: Activity, arg: String) {
            activity.startActivity(makeIntent(arg))
        }

        open fun getLabel(url: String): String = url
    }

    companion object {
        val KEY_VENUE = "venue"
        val KEY_CAN_SEND = "canSend"

        fun newInstance(venue: Venue, canSend: Boolean) = VenueFragment().apply {
            val b = Bundle()
            b.putSerializable(KEY_VENUE, venue)
            b.putBoolean(KEY_CAN_SEND, canSend)
            arguments = b
        }

        /**
         * These formatters are shared by every instance. The date pattern omits the year, and the
         * time format follows the device locale.
         */
        val dateWithoutYearFormatter=SimpleDateFormat("dd MMM")
        val venueTimeFormat=DateFormat.getTimeInstance(DateFormat.SHORT)

        /**
         * Joins day-month and the short time, for example 05 Mar 7:30 PM in a US locale.
         */
        fun eventDateFormat(date:Date)=dateWithoutYearFormatter.format(date)+" "+venueTimeFormat.format(date)
    }
}
