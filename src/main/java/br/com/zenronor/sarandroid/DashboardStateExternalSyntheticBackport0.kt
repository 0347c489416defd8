/*
 * Declares an empty class with no members, state or behavior of its own.
 */
package br.com.zenronor.sarandroid

class `DashboardState$$ExternalSyntheticBackport0`
