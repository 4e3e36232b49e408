/*
 * Pairs a notification message with its trigger.
 */
package model

class NotificationData(val message: Any?, val trigger: Any?)
