/*
 * Builds the Retrofit instance for the log intake from system properties, on one lazily built
 * OkHttp client that every call shares.
 */
package network

import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    // The API key goes with every request to DataDog, read from the datadog.apiKey setting.
    private val dataDogClient by lazy {
        // The key property is read on every request, not when the client is built, so setting it
        // later still applies; if it is unset, the header goes out empty.
        OkHttpClient.Builder()
            .addInterceptor { chain ->
                chain.proceed(
                    chain.request().newBuilder()
                        .header("DD-API-KEY", System.getProperty("datadog.apiKey", ""))
                        .build()
                )
            }
            .build()
    }

    // The datadog.url setting points the client elsewhere than DataDog's intake, such as this
    // machine. JSON nulls in an event are sent as they are.
    fun dataDogRetrofit(): Retrofit = Retrofit.Builder()
        .baseUrl(System.getProperty("datadog.url", "https://http-intake.logs.datadoghq.com/"))
        .client(dataDogClient)
        .addConverterFactory(GsonConverterFactory.create(GsonBuilder().serializeNulls().create()))
        .build()
}
