/*
 * Downloads the body of a Retrofit call into a file and turns every outcome into a WorkManager
 * ListenableWorker.Result. The class creates a download service when it is constructed and keeps
 * the auth header, but downloadFile only works with the Call it is given. That method runs the
 * call on the IO dispatcher, checks the HTTP status, opens a buffered source and file sink, copies
 * with writeAll, then runs the caller's doOnSuccess callback. Each failing stage stores a failure
 * whose output data has the file name and an error message, and the logging calls run on the Main
 * dispatcher.
 */
package com.pelmerio.mdm.network

import androidx.work.ListenableWorker
import androidx.work.workDataOf
import com.pelmerio.mdm.backoffice.LLog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import okio.BufferedSink
import okio.buffer
import okio.sink
import okio.source
import retrofit2.Call
import retrofit2.Response

class NetworkDownloadManger(authHeader: String) {

    /**
     * Retrofit implementation of IDownloadDataService, created once in init from the NetworkApi
     * builder.
     */
    val dwnService: IDownloadDataService
    val authHeader: String
    init {
        this.authHeader = authHeader;
        this.dwnService = NetworkApi( "http://www.test.org").getInstance().build().create(IDownloadDataService::class.java)
    }

    /**
     * The target file is fileDownloadPath, then File.separator, then fileName. For example,
     * "/data/dl" and "a.apk" give "/data/dl/a.apk". The method only returns success when more than
     * zero bytes were written and doOnSuccess then returned true.
     */
    suspend fun downloadFile(dwnCall: Call<*>, fileName: String, fileDownloadPath: String, doOnSuccess: () -> Boolean):
            ListenableWorker.Result {
        // Holds the result chosen by whichever stage decided the outcome. Later stages may
        // overwrite it.
        var dwnResult: ListenableWorker.Result? = null
        val response: Response<*>? = try {
            withContext(Dispatchers.IO) {
                // execute() blocks, so it runs on IO. Any Throwable here yields a plain failure()
                // with no output data.
                dwnCall.execute()
            }
        }catch (e: Throwable) {
            withContext(Dispatchers.Main){ LLog.E(LLog.GetLogCategory(),"[-DWN-] Failed executing download call !", e) }
            dwnResult = ListenableWorker.Result.failure()
            null
        }

        if (response != null) {
            // OkHttp counts codes 200 to 299 as successful, so a 404, for example, takes this
            // error branch.
            if (!response.raw().isSuccessful) {
                // The error body can only be read once
                val errorMessage = response.errorBody()?.string()
                withContext(Dispatchers.Main) {
                    LLog.E(LLog.GetLogCategory(),"[-DWN-] Download failed !")
                    LLog.E(LLog.GetLogCategory(),"[-DWN-] Err: $errorMessage")
                }

                dwnResult = ListenableWorker.Result.failure(workDataOf(
                    "DOWNLOAD_RESULT_FILENAME" to fileName,
                    "DOWNLOAD_ERR_MESSAGE" to errorMessage
                ))
            }else {
                withContext(Dispatchers.Main){ LLog.I(LLog.GetLogCategory(),"[-DWN-] Download response successful") }

                // A null body gives a null source, which is handled below. The body stream is
                // wrapped as an InputStream and then again as a buffered okio source.
                val bufferedSource = (response.body() as ResponseBody?)?.let { it.source().inputStream().source().buffer() }

                // Opening the sink can throw, for example when the directory does not exist. The
                // failure is recorded and the sink becomes null.
                val bufferedSink: BufferedSink? = try {
                    withContext(Dispatchers.IO) {
                        File(
                            "$fileDownloadPath${File.separator}${fileName}"
                        ).sink().buffer()
                    }
                } catch (e: Throwable) {
                    withContext(Dispatchers.Main){ LLog.E(LLog.GetLogCategory(),"[-DWN-] Error creating file $fileName !", e) }

                    dwnResult = ListenableWorker.Result.failure(workDataOf(
                        "DOWNLOAD_RESULT_FILENAME" to fileName,
                        "DOWNLOAD_ERR_MESSAGE" to e.localizedMessage
                    ))
                    null
                }

                // If the body and the sink are both null, this branch runs first, so the message
                // from the sink error is replaced by "Source is NULL".
                if (bufferedSource == null) {
                    withContext(Dispatchers.Main){ LLog.E(LLog.GetLogCategory(), "[-DWN-] Source is NULL") }
                    bufferedSink?.close()

                    dwnResult = ListenableWorker.Result.failure(
                        workDataOf(
                            "DOWNLOAD_RESULT_FILENAME" to fileName,
                            "DOWNLOAD_ERR_MESSAGE" to "Source is NULL"
                        )
                    )
                }
                else if (bufferedSink == null) {
                    withContext(Dispatchers.Main) { LLog.E(LLog.GetLogCategory(), "[-DWN-] Sink is NULL") }
                    bufferedSource.close()

                    dwnResult = ListenableWorker.Result.failure(
                        workDataOf(
                            "DOWNLOAD_RESULT_FILENAME" to fileName,
                            "DOWNLOAD_ERR_MESSAGE" to "Sink is NULL"
                        )
                    )
                }
                else {
                    var bytesWritten = 0L
                    // The nested use blocks close the sink and then the source, even when writeAll
                    // throws.
                    bufferedSource.use { source ->
                        bufferedSink.use { sink ->
                            bytesWritten = try{ sink.writeAll(source) } catch (e: Throwable) {
                                withContext(Dispatchers.Main) { LLog.E(LLog.GetLogCategory(),"[-DWN-] Can't write output file !", e) }

                                dwnResult = ListenableWorker.Result.failure(workDataOf(
                                    "DOWNLOAD_RESULT_FILENAME" to fileName,
                                    "DOWNLOAD_ERR_MESSAGE" to e.localizedMessage))
                                0L
                            }
                        }
                    }

                    bufferedSink.close()
                    bufferedSource.close()


                    // A write error ends up here with 0 bytes, so its recorded message is replaced
                    // by "failed to write file". An empty body also counts as a failure.
                    if (bytesWritten > 0) {
                        withContext(Dispatchers.Main){ LLog.I(LLog.GetLogCategory(),"[-DWN-] invoking doOnSuccess") }

                        // An exception thrown by the callback becomes null, which is logged as
                        // FAILED. Both null and false lead to a failure result.
                        val invokeResult: Boolean? = try { doOnSuccess!!.invoke() } catch (e: Throwable) { null }

                        if(invokeResult != null) {
                            withContext(Dispatchers.Main){ LLog.I(LLog.GetLogCategory(),"[-DWN-] invokeResult - state : $invokeResult") }
                        } else {
                            withContext(Dispatchers.Main){ LLog.E(LLog.GetLogCategory(),"[-DWN-] invokeResult - FAILED") }
                        }

                        if (invokeResult == true) {
                            withContext(Dispatchers.Main){ LLog.I(LLog.GetLogCategory(),"[-DWN-] invoke doOnSuccess - OK") }
                            // On success the output data has the full file path under
                            // DOWNLOAD_RESULT_FILEPATH, alongside the file name.
                            dwnResult = ListenableWorker.Result.success(workDataOf(
                                "DOWNLOAD_RESULT_FILEPATH" to "${fileDownloadPath}${File.separator}${fileName}",
                                "DOWNLOAD_RESULT_FILENAME" to fileName
                            ))
                        } else {
                            withContext(Dispatchers.Main){ LLog.E(LLog.GetLogCategory(),"[-DWN-] invoke doOnSuccess - FAILED") }
                            dwnResult = ListenableWorker.Result.failure(workDataOf(
                                "DOWNLOAD_RESULT_FILENAME" to fileName,
                                "DOWNLOAD_ERR_MESSAGE" to "invoke doOnSuccess - FAILED"))
                        }
                    } else {
                        withContext(Dispatchers.Main){ LLog.E(LLog.GetLogCategory(),"[-DWN-] failed to write file") }

                        dwnResult = ListenableWorker.Result.failure(workDataOf(
                            "DOWNLOAD_RESULT_FILENAME" to fileName,
                            "DOWNLOAD_ERR_MESSAGE" to "failed to write file"))
                    }
                }
            }
        }

        // If no stage set a result, this returns a failure with the message "Unknown error".
        if(dwnResult != null) return dwnResult
        else return ListenableWorker.Result.failure(workDataOf(
            "DOWNLOAD_RESULT_FILENAME" to fileName,
            "DOWNLOAD_ERR_MESSAGE" to "Unknown error"))
    }
}
