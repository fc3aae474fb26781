// Stand-in for Google+ sign-in of Google Play services (not served here): the signed-in person.
package com.google.android.gms.plus.model.people;

public class Person {
}
