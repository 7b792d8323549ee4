// Stand-in for the RuStore push SDK's client error (RuStorePushClientException, kept under its machine
// name z3.c_2; the SDK is served by no public registry): an exception and its message.
package z3

class c_2(message: String) : Exception(message)
