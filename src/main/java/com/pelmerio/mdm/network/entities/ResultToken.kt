package com.pelmerio.mdm.network.entities

/** The user API's answer to RetrieverKL.getKey; nothing in the app reads it yet. */
class ResultToken
