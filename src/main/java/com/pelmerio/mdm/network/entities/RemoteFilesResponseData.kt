/*
 * Models a JSON payload that lists downloadable files along with build and provider values. Gson
 * maps it by the serialized names, and only the file list and each entry's download and file are
 * readable.
 */
package com.pelmerio.mdm.network.entities

import com.google.gson.annotations.SerializedName

data class RemoteFilesResponseData (
    @SerializedName("build")
    private val build: String,

    @SerializedName("files")
    val files: List<RemoteFileEntry>,

    @SerializedName("provider")
    private val provider: String
) {

    data class RemoteFileEntry(
        @SerializedName("download")
        val download: String,

        @SerializedName("file")
        val file: String,

        @SerializedName("timestamp")
        private val timestamp: Int,

        @SerializedName("timestamp_format")
        private val timestampFormat: String
    )

}
