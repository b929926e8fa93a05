/*
 * Inherits all behaviour from MainApplication and adds no members.
 */
package com.elnotor.app;

public class DmsApplication extends MainApplication {
}
