/*
 * Wraps UserDao and exposes each read and the insert under two names, where one simply delegates
 * to the other.
 */
package com.pelmerio.mdm.db.repository

import com.pelmerio.mdm.db.daos.UserDao
import com.pelmerio.mdm.db.entities.UserDetailsEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class UsersRepository(private val userDao: UserDao) {
    fun getFilteringUser(): Flow<UserDetailsEntity> = flow { collectFilteringUser(userDao) }
    /**
     * The JVM name keeps this getter from being getFilteringUser(), which would clash with the
     * function above.
     */
    @get:JvmName("filteringUserFlow") val filteringUser: Flow<UserDetailsEntity> get() = getFilteringUser()
    fun getData(): Flow<List<UserDetailsEntity>> = userDao.getFilteringUsers()
    val userCredentials: Flow<List<UserDetailsEntity>> get() = getData()
    suspend fun insert(user: UserDetailsEntity) = userDao.insert(user)
    suspend fun storeData(user: UserDetailsEntity) = insert(user)
}
