package com.pelmerio.mdm.backoffice

import android.util.Log
import com.pelmerio.mdm.PelmerioApp
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/**
 * Property initialization reads PelmerioApp.instance, so first use of LLog before the app instance
 * is set throws.
 */
object LLog {
    //Log TAG prefix
    const val TAG = "Liv 241001134"

    /**
     * Declaration order is the severity order used by the <= and >= checks. Off is lowest, so as a
     * threshold it lets nothing through.
     */
    enum class Level {
        Off,      // Special type used to control the logging. At this level there is no logging
        Error,    // Error when something is wrong
        Warning,  // Useful in managing something that should not normally happen, but is not critical
        Info,     // Anything that explains the behavior of the program and facilitates the diagnosis of malfunctions
        Debug,    // Anything that is useful for diagnosing malfunctions
        Verbose   // Anything that could be useful for the programmer
    }

    //Specify the logging levels for stdout and to file
    @JvmField val LogLevel = Level.Debug
    /**
     * Changed at runtime by updateLoggingLevelToFile. While it is Off, nothing is written to file.
     */
    @JvmField var LogLevelToFile = Level.Off

    //Log file name
    val LogFileName = "Exampleco.log"
    val LogFileNameOld = "Exampleco2.log"
    /**
     * 31,457,280 bytes. Only one rotated file is kept, so disk use stays near twice this.
     */
    val LogFileMaxSize = 30*1024*1024    //Max size of the log file before rotation

    //DateFormat is not thread safe - use only with mutexLog
    val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm:ss:SSS")
    init {
        dateFormat.timeZone  = TimeZone.getDefault();
    }

    //Mutex to prevent other threads to enter log while one thread is busy to make sure log lines are logged sequentially
    val mutexLog = Any()

    //Log file location
    val pathToLogFiles = PelmerioApp.instance!!.applicationContext.cacheDir


    /**
     * Push message to log stream. Before push format message depending on current formatting settings.
     * @param level                 Level of the message (ERROR, WARNING, ...)
     * @param category              Category of the message (installer, netRequest, application, ...)
     * @param message               Message string to be logged
     */
    @JvmStatic fun Push(level: Level, category: String, message: String) {
        //Create formatted message string which will be logged
        val messageFinal = "(th:${Thread.currentThread().id})" + "\t" + message

        //Log to stdout
        if (level <= LogLevel) {
            //Add log string to stdout
            when (level) {
                Level.Error -> Log.e(category, messageFinal)
                Level.Warning -> Log.w(category, messageFinal)
                Level.Info -> Log.i(category, messageFinal)
                Level.Debug -> Log.d(category, messageFinal)
                Level.Verbose -> Log.v(category, messageFinal)
                else -> {}
            }
        }

        //Log to file
        try {
            if (level <= LogLevelToFile) {
                // Formatting, rotation and writing all happen under mutexLog. This keeps lines
                // whole and ordered, and dateFormat is never used by two threads at once.
                synchronized(mutexLog)
                {
                    //Create string for the message
                    val messageToFile =
                        dateFormat.format(Date(System.currentTimeMillis())) +  //Time
                                "\t" + level.toString() +  //Message level
                                "\t(th:${Thread.currentThread().id})" +  //Thread id
                                "\t" + category +  //Message category
                                "\t" + message  //Message in the log

                    //Get log file descriptor
                    var fileLog = File(pathToLogFiles, LogFileName)

                    //Rotate the log file if needed
                    if (fileLog.length() > LogFileMaxSize) {
                        //Remove old log file
                        File(pathToLogFiles, LogFileNameOld).apply { delete() }
                        //Rename log current log file to old
                        fileLog.renameTo(File(pathToLogFiles, LogFileNameOld))
                        //Get new log file
                        fileLog = File(pathToLogFiles, LogFileName)
                    }

                    //Create file if not exist
                    if (!fileLog.exists()) {
                        try {
                            fileLog.createNewFile()
                        } catch (e: Exception) {
                            // A failure here is reported to stdout only, so Push is not called again.
                            Log.e(
                                LLog.GetLogCategory("Logging"),
                                "Failed to create the log file($LogFileName): ${e}"
                            )
                        }
                    }

                    //Append to the log file
                    try {
                        // The file is opened in append mode and closed for every message, so
                        // nothing stays open between calls.
                        val bufferedWriter = BufferedWriter(FileWriter(fileLog, true))
                        bufferedWriter.use {
                            bufferedWriter.append(messageToFile)
                            bufferedWriter.newLine()
                            bufferedWriter.flush()
                            bufferedWriter.close()
                        }
                    } catch (e: Exception) {
                        Log.e(
                            LLog.GetLogCategory("Logging"),
                            "Failed to write log file(${LogFileName}): ${e}"
                        )
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(LLog.GetLogCategory("Logging"), "Failed to write to log file($LogFileName): ${e}")
        }
    }

    @JvmStatic fun ShouldLog(level: Level): Boolean {
        // True if either stdout or the file would accept this level.
        return ((LogLevel >= level) || (LogLevelToFile >= level))
    }

    @JvmStatic fun E(cat: String, msg: String) {
        Push(Level.Error, cat, msg)
    }

    @JvmStatic fun E(cat: String, msg: String, e: Throwable?) {
        // A null e yields "Exception:null".
        val errorMSG = "${msg}\nException:${e}"
        E(cat, errorMSG)
    }

    @JvmStatic fun W(cat: String, msg: String) {
        // Long messages are split into 3950-char pieces, each pushed as its own line. For example,
        // 8000 chars becomes 3950, 3950 and 100. E and V do not split.
        if (msg.length > 3950) {
            val message1 = msg.substring(0, 3950)
            Push(Level.Warning, cat, message1)
            val message2 = msg.substring(3950)
            W(cat, message2)
        } else {
            Push(Level.Warning, cat, msg)
        }
    }

    @JvmStatic fun I(cat: String, msg: String) {
        if (msg.length > 3950) {
            val message1 = msg.substring(0, 3950)
            Push(Level.Info, cat, message1)
            val message2 = msg.substring(3950)
            I(cat, message2)
        } else {
            Push(Level.Info, cat, msg)
        }
    }

    @JvmStatic fun D(cat: String, msg: String) {
        if (msg.length > 3950) {
            val message1 = msg.substring(0, 3950)
            Push(Level.Debug, cat, message1)
            val message2 = msg.substring(3950)
            D(cat, message2)
        } else {
            Push(Level.Debug, cat, msg)
        }
    }

    @JvmStatic fun V(cat: String, msg: String) {
        Push(Level.Verbose, cat, msg)
    }

    @JvmStatic fun GetLogCategory(): String {
        //Public helper function to determine log category in format "className.methodName(lineNr)" from which logging is executed
        //To speedup this function use calling function as parameter
        try {
            val stackTrace = Thread.currentThread().stackTrace
            // Takes a fixed frame depth as the caller of GetLogCategory. Adding a wrapper frame in
            // between shifts the reported location.
            val stackEntry = stackTrace[3]
            val methodLocation = stackEntry.className + "." +
                    stackEntry.methodName + "(" +
                    stackEntry.lineNumber + ")"
            // Example result: "Liv 241001134 com.x.Foo.bar(42)".
            return "$TAG $methodLocation"
        } catch (e: Exception) {
            // If the stack lookup fails, the category falls back to TAG alone.
            E(GetLogCategory("Logging"), "Failed to get method name from stack trace")
            return TAG
        }
    }

    @JvmStatic fun GetLogCategory(name: String): String {
        return "$TAG $name"
    }

    fun i(cat: String, msg: String) = I(cat, msg)

    fun info(msg: () -> String) = I(GetLogCategory("Info"), msg())

    fun lifecycle(msg: () -> String) = D(GetLogCategory("Lifecycle"), msg())

    internal fun updateLoggingLevelToFile(newlevel: String) {
        D(LLog.GetLogCategory(), "New log level to file: " + newlevel)
        try {
            // valueOf needs the exact enum name, such as "Debug", and is case-sensitive. An
            // unknown name throws and leaves the current level unchanged.
            LogLevelToFile = Level.valueOf(newlevel)
        } catch (e: Exception) {
            LLog.E(LLog.GetLogCategory(), "Exception while changing log level: " + e);
            e.printStackTrace()
        }
    }

}
