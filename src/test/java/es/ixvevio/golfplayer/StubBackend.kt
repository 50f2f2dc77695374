package es.ixvevio.golfplayer

import es.ixvevio.golfplayer.stubs.OpenMeteoStub
import es.ixvevio.golfplayer.stubs.SupabaseStub
import org.junit.rules.ExternalResource

/**
 * Starts the stubs/ stand-ins in this JVM on free ports and points PlayerRepository and
 * WindRepository at them; as a JUnit rule it starts before each test and stops after it.
 */
class StubBackend : ExternalResource() {
    lateinit var supabase: SupabaseStub; private set
    lateinit var weather: OpenMeteoStub; private set

    fun start(): StubBackend {
        supabase = SupabaseStub().start()
        weather = OpenMeteoStub().start()
        PlayerRepository.baseUrl = supabase.url
        PlayerRepository.anonKey = supabase.anonKey
        WindRepository.baseUrl = weather.url
        return this
    }

    fun stop() {
        if (::supabase.isInitialized) supabase.stop()
        if (::weather.isInitialized) weather.stop()
    }

    override fun before() { start() }
    override fun after() { stop() }
}
