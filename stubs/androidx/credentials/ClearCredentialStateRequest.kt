// Stand-in for androidx.credentials' ClearCredentialStateRequest: asks to forget the signed-in session.
package androidx.credentials

class ClearCredentialStateRequest
