/*
 * Exception carrying a numeric status code alongside its message.
 */
package es.ixvevio.golfplayer

class ApiError(val status: Int, message: String) : Exception(message)
