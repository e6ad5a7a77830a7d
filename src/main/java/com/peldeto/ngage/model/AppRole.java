/*
 * Plain holder that pairs a role id with its profile form id.
 */
package com.peldeto.ngage.model;

/**
 * A role a user can hold, and the profile form that goes with it (0 for none).
 */
public class AppRole {
    public long roleId;
    public long formId;
}
