// Stand-in for the app's server: command-line start (port from -Dstub.port, default 8088).
package stub

fun main() {
    val port = System.getProperty("stub.port")?.toIntOrNull() ?: 8088
    val srv = StubServer()
    srv.start(port)
    println("P8Super stand-in server at ${srv.baseUrl} (set p8super.base to it)")
    for (a in srv.store.accounts.values) println("  login ${a.uid}: ${srv.loginLink(a.uid)}")
    println("Each link logs in once. Mint another: GET ${srv.baseUrl}/dev/login-link?uid=<uid>")
    Runtime.getRuntime().addShutdownHook(Thread { srv.shutdown() })
    Thread.currentThread().join()
}
