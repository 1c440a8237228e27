/*
 * Builds the app's one Retrofit client for the TV endpoints. Net.init stores the application
 * context, and the lazy OkHttp client and TvApi are created on first use. The token is read from
 * Prefs on every request, so a token saved after pairing applies without rebuilding anything.
 */
package uz.tomoshow.tv.core

import android.content.Context
import android.os.Build
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import uz.tomoshow.tv.R
import uz.tomoshow.tv.data.DeviceMeResp
import uz.tomoshow.tv.data.HeartbeatReq
import uz.tomoshow.tv.data.PairStartReq
import uz.tomoshow.tv.data.PairStartResp
import uz.tomoshow.tv.data.PairStatusResp
import uz.tomoshow.tv.data.PlaylistResp
import uz.tomoshow.tv.logic.Prefs

interface TvApi {
    @POST("api/tv/pair/start")
    suspend fun startPairing(@Body req: PairStartReq): PairStartResp

    @GET("api/tv/pair/status")
    suspend fun pairStatus(@Query("code") code: String): PairStatusResp

    @GET("api/tv/me")
    suspend fun deviceMe(): DeviceMeResp

    /** A null version asks for the whole playlist; 304 means the given version is current. */
    @GET("api/tv/playlist")
    suspend fun playlist(@Query("version") version: Int?): Response<PlaylistResp>

    /**
     * With a Unit result Retrofit discards the body, and a non-2xx answer throws HttpException.
     */
    @POST("api/tv/heartbeat")
    suspend fun heartbeat(@Body req: HeartbeatReq)

    /**
     * Adds os_info as manufacturer/model from Build, so callers pass only the two sizes.
     */
    suspend fun heartbeat(cacheMb: Long, freeMb: Long?) =
        heartbeat(HeartbeatReq(cacheMb, freeMb, "${Build.MANUFACTURER}/${Build.MODEL}"))
}

/** Server client. The Application calls init; each request carries the token stored in Prefs. */
object Net {
    /**
     * Set by init from TomoShowApp.onCreate; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var app: Context
        private set

    fun init(context: Context) {
        app = context.applicationContext
    }

    val client: OkHttpClient by lazy {
        // Prefs is read inside the interceptor rather than once at build time, so a newly saved or
        // cleared token applies from the next call. With no token the request goes out without the
        // header, which is how the pairing calls are sent.
        OkHttpClient.Builder().addInterceptor { chain ->
            val token = Prefs(app).getToken()
            val req = chain.request().newBuilder()
            if (token != null) req.header("Authorization", "Token $token")
            chain.proceed(req.build())
        }.build()
    }

    val api: TvApi by lazy {
        // Retrofit requires this base URL to end in a slash; the relative paths in TvApi resolve
        // against it.
        Retrofit.Builder()
            .baseUrl(app.getString(R.string.server_url))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(TvApi::class.java)
    }
}
