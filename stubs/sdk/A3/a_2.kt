// Stand-in for the RuStore push SDK's notification of a message (kept under its machine name A3.a_2;
// the SDK is served by no public registry): its title (a) and body (b). Constructor only.
package A3

class a_2(val a: String?, val b: String?)
