/*
 * Abstract subclass of e_2 typed to a_2, declaring no members of its own.
 */
package t2;

import Z1.e_2;

public abstract class b_2 extends e_2<a_2> {
}
