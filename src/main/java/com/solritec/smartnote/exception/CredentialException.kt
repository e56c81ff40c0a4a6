/*
 * An exception with a fixed message and no cause or extra fields.
 */
package com.solritec.smartnote.exception

class CredentialException : Exception("CredentialInfo unavailable")
