/*
 * A marker interface with no members to implement.
 */
package sockets

interface ConnectionOwner
