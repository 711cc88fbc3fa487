/*
 * Email check: an allowed-character local part, dot-separated domain labels and a final label of
 * two or more letters; null gives false.
 */
package com.vallelia.jcs.iam.keystone.test;

import java.util.regex.Pattern;

public class Validators
{
    private static final Pattern EMAIL_PATTERN =
        Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    public static boolean IsValidEmail(String email) {
        return email != null && EMAIL_PATTERN.matcher(email).matches();
    }
}
