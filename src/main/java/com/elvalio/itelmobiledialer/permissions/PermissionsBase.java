/*
 * Empty package-private abstract type with no members or behavior.
 */
package com.elvalio.itelmobiledialer.permissions;

abstract class PermissionsBase {
}
