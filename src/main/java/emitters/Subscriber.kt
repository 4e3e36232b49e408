/*
 * Declares an empty marker interface for subscribers that are passed to event listeners.
 */
package emitters

interface Subscriber
