package app.converter

import api.ApiWwwError
import app.error.ApiWwwErrorException
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type

/**
 * Reads the www server's JSON. That server answers a refused call with HTTP 200 and the envelope
 * {"success":false,"reason":...} (ApiWwwError), which becomes an ApiWwwErrorException; any other body is
 * read by Gson as the call's type.
 */
class WwwGsonConverterFactory private constructor(private val gson: Gson) : Converter.Factory() {

    override fun responseBodyConverter(type: Type, annotations: Array<out Annotation>, retrofit: Retrofit): Converter<ResponseBody, *> {
        val adapter = gson.getAdapter(TypeToken.get(type))
        return Converter<ResponseBody, Any> { body ->
            val json = body.use { it.string() }
            val element = JsonParser.parseString(json)
            if (element.isJsonObject && element.asJsonObject.has("success")) {
                val error = gson.fromJson(element, ApiWwwError::class.java)
                if (error.success == false) {
                    throw ApiWwwErrorException(error.reason, json)
                }
            }
            adapter.fromJsonTree(element)
        }
    }

    companion object {
        @JvmStatic
        fun create(): WwwGsonConverterFactory = WwwGsonConverterFactory(Gson())
    }
}
