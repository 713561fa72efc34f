package com.pelmerio.mdm.db.entities

/** The group API's answer (ServiceConfigApp): the app configuration under "data". */
class AppConfig(val data: AppConfigFromRemote?)
