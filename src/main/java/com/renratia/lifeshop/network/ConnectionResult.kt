package com.renratia.lifeshop.network

/** Whether the life server can be reached. */
enum class ConnectionResult { Success, NoInternet, ServerDown }
