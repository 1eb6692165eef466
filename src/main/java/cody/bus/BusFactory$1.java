/*
 * Declares an empty package-private class whose only member is a public no-argument constructor.
 */
package cody.bus;

class BusFactory$1 {
    public BusFactory$1() {}
}
