package http

/** One HTTP request header. */
class Header(val name: String, val value: String?)
