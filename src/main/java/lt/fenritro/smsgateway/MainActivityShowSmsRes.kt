package lt.fenritro.smsgateway

import org.json.JSONObject

// Įkelia SMS žinučių sąrašą per MainActivity `api` objektą.
suspend fun MainActivity.smsMessagesRes(): JSONObject = api.smsMessages()
