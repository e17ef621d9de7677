package com.garlator.ksyunyiqian.util;

public class ValidationUtil {

    /** A mainland mobile number: 11 digits starting with 1. */
    public static boolean isPhoneValid(String phone) {
        return phone != null && phone.matches("1\\d{10}");
    }

    /** At least one letter and one digit. */
    public static boolean isPasswordValid(String password) {
        return password != null && password.matches(".*[A-Za-z].*") && password.matches(".*\\d.*");
    }
}
