package com.pelmerio.mdm.db

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.pelmerio.mdm.db.entities.UserDetailsEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/** Another app reads the stored user and URLs through the provider's authority (off the main thread). */
@RunWith(RobolectricTestRunner::class)
class InfoProviderTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @After fun stopAppKoin() = stopKoin()

    private suspend fun read(path: String, column: String) = withContext(Dispatchers.IO) {
        ctx.contentResolver.query(Uri.parse("content://com.pelmerio.mdm.contentprovider.infoprovider/$path"), null, null, null, null)!!
            .use { it.moveToFirst(); it.getString(it.getColumnIndexOrThrow(column)) }
    }

    @Test fun infoProviderAnswersItsPaths() = runBlocking {
        AppDatabase.usersRepository.insert(UserDetailsEntity(1, "admin", "pw"))
        val config = AppDatabase.appConfigRepository.getAppConfig().first()
        config.main_cfg_path = "cfg.example"; config.main_cfg_port = "8443"; config.main_host = "proxy.example"; config.main_port = "3128"
        AppDatabase.appConfigRepository.insertAppConfig(config)
        assertEquals("admin", read("user_info", "username"))
        assertEquals("https://cfg.example:8443/pelmerio/api/android/catalog", read("url_info", "apps_repo_url"))
        assertEquals("proxy.example", read("proxy_url_info", "main_host"))
    }
}
