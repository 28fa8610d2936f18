// Stand-in for com.google.firebase.auth.AuthResult: only its type is used.
package com.google.firebase.auth;

public interface AuthResult {
}
