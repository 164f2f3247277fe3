package de.miradex.app.data.model

/** Body {"code": "..."} for redeeming an unlock code or a company invite code. */
data class CodeBody(val code: String)
