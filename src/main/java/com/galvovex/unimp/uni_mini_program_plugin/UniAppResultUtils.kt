/*
 * Wraps a value as the JSON text {"code": code, "result": value} for the uniapp side and prints it
 * to stdout before returning; getJsonResult first parses the value's text as a JSON object.
 */
package com.galvovex.unimp.uni_mini_program_plugin

import org.json.JSONObject

object UniAppResultUtils {
    fun getSimpleResult(data: Any?, code: Int = 0): String {
        val json = JSONObject()//要返回给uniapp端的数据
        json.put("code", code)
        // org.json drops the key when data is null, so getSimpleResult(null) yields {"code":0}.
        json.put("result", data)//返回给uniapp端的回调数据
        println("------------>>>  $json")
        return json.toString()
    }

    fun getJsonResult(data: Any?, code: Int = 0): String {
        val json = JSONObject()//要返回给uniapp端的数据
        json.put("code", code)
        // Throws JSONException when the value's text is not a JSON object, null included, because
        // it becomes "null".
        json.put("result", JSONObject(data.toString()))//返回给uniapp端的回调数据
        println("------------>>>  $json")
        return json.toString()
    }
}
