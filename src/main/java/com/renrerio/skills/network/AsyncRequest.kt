/*
 * Runs one API call through an AsyncTask. Chained setters store the callbacks, then query() calls
 * onPreRequest on the main thread, onExec and onPreResponse in the background, and onResponse or
 * onError plus onFinish back on the main thread. The companion's queryAPI, also used by the
 * Bolts-based queryAPITask, turns error payloads into ServerException.
 */
package com.renrerio.skills.network

import android.content.Context
import android.os.AsyncTask
import android.os.Handler
import android.support.v4.os.AsyncTaskCompat
import bolts.Task
import com.renrerio.skills.entity.Response
import com.renrerio.skills.entity.ResponseResult
import retrofit.RetrofitError

/*  perform Api request in background, processes results and errors */
class AsyncRequest<T : ResponseResult>(val context: Context? = null) {

    /**
     * Posts to the context's main looper when a context is given, otherwise to the looper of the
     * thread that constructs the request.
     */
    val handler: Handler = if (context != null) Handler(context.mainLooper) else Handler()

    private var onPreRequest: () -> Unit = {}
    /**
     * Until onExec is set, running the request throws, and that exception is delivered to onError.
     */
    private var onExec: () -> Response<T> = { throw IllegalArgumentException("No initialized")}
    private var onPreResponse: (T) -> Unit = {}
    private var onResponse: (T) -> Unit = {}
    private var onError: (e: Exception) -> Unit = {}
    private var onFinish: () -> Unit = {}

    /**
     * Created once per instance, and an AsyncTask can execute only once, so each AsyncRequest
     * serves a single query.
     */
    val asyncTask = object : AsyncTask<Void, Void, Pair<T?, Exception?>>() {
        override fun onPreExecute() {
            onPreRequest.invoke()
        }

        override fun doInBackground(vararg params: Void): Pair<T?, Exception?> {
            try {
                val result = queryAPI(onExec)
                // Runs on the background thread before onResponse, so work such as storage updates
                // finishes before main-thread callbacks see the result.
                onPreResponse.invoke(result)
                return Pair(result, null)
            } catch (e: Exception) {
                return Pair(null, e)
            }
        }

        override fun onPostExecute(result: Pair<T?, Exception?>) {
            val (data, exception) = result
            if (data != null) {
                onResponse.invoke(data)
            } else if (exception != null) {
                onError.invoke(exception)
            }
            onFinish.invoke()
        }
    }

    fun query(): AsyncTask<Void, Void, Pair<T?, Exception?>> =
            AsyncTaskCompat.executeParallel(asyncTask)

    fun onPreRequest(cb: () -> Unit) : AsyncRequest<T> { onPreRequest = cb; return this}
    fun onExec(cb: () -> Response<T>) : AsyncRequest<T> { onExec = cb; return this}
    fun onResponse(cb: (T) -> Unit) : AsyncRequest<T> { onResponse = cb; return this}
    fun onPreResponse(cb: (T) -> Unit) : AsyncRequest<T> { onPreResponse = cb; return this}
    fun onError(cb: (e: Exception) -> Unit) : AsyncRequest<T> { onError = cb; return this}
    fun onFinish(cb: () -> Unit) : AsyncRequest<T> { onFinish = cb; return this}

    companion object {
        fun <T: ResponseResult>
        queryAPI(query: () -> Response<T>): T {
            try {
                val r = query()
                // A response flagged as an error but carrying no error object falls through and
                // returns its result.
                if (r.isError && r.error != null) throw ServerException(r.error!!, null)
                return r.result
            } catch (e: ServerException) {
                throw e
            } catch (e: Exception) {
                if (e is RetrofitError)
                    try {
                        // A missing or non-Response body makes this cast throw; that is swallowed
                        // below and the original RetrofitError is rethrown.
                        val r = e.body as Response<*>
                        if (r.error != null) throw ServerException(r.error, e)
                    } catch (e: ServerException) {
                        throw e
                    } catch (e: Exception) {
                    }
                throw e
            }
        }

        fun <T: ResponseResult>
        queryAPITask(query: () -> Response<T>): Task<T> =
                Task.callInBackground { queryAPI(query) }
    }
}
