// Stand-in for androidx.credentials' CustomCredential: a credential of a type a library defines (a Google ID token).
package androidx.credentials

import android.os.Bundle

class CustomCredential(type: String, data: Bundle) : Credential(type, data)
