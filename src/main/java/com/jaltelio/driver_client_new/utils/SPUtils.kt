/*
 * Stores and reads single typed values in one app-wide SharedPreferences file, used as a Kotlin
 * property delegate: reading a delegated property looks up the key given as name, and assigning to
 * it writes that key. The companion holds the shared file, opened on first use and named after the
 * package, plus two helpers that wipe every key or one key. The runtime type of default picks
 * which typed getter and setter run, so stored values must keep that type.
 */
package com.jaltelio.driver_client_new.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import com.jaltelio.MyApplication
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * name is the preference key, not the property's own name, so two delegates with the same name
 * read and write one stored value.
 */
class SPUtils<T>(val name:String,val default:T) :ReadWriteProperty<Any?,T> {

    companion object {
        private val fileName: String = MyApplication.instance.packageName
        /**
         * By lazy, the file is opened on first access rather than when the companion is loaded.
         */
        private val prefs: SharedPreferences by lazy { MyApplication.instance.getSharedPreferences(fileName,Context.MODE_PRIVATE) }

        @SuppressLint("ApplySharedPref")
         fun clearPreference(){
            with(prefs.edit()){
                clear()
                // apply commits to disk in the background while the in-memory prefs show the
                // change at once.
                apply()
            }
        }
        @SuppressLint("ApplySharedPref")
         fun clearPreference(key:String){
            with(prefs.edit()){
                remove(key)
                apply()
            }
        }
    }

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {

        return findPreference(name,default)
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        putPreference(name ,value)
    }

    private fun findPreference(name:String ,defaultValue:T):T{
       return with(prefs){
            // Only Long, String, Int, Boolean and Float defaults are handled; any other type,
            // including a null default, throws.
            val res:Any? = when(defaultValue){
                is Long->getLong(name,defaultValue)
                is String->getString(name,defaultValue)
                is Int->getInt(name,defaultValue)
                is Boolean->getBoolean(name,defaultValue)
                is Float->getFloat(name,defaultValue)
                else ->throw IllegalArgumentException("Unsupport type")
            }
           // Unchecked cast that holds because the chosen branch returns the default's own type.
           res as T
        }
    }
    @SuppressLint("ApplySharedPref")
    private fun <V>putPreference(name:String,value:V){
        with(prefs.edit()){

            // An unsupported value throws before apply, so nothing is written.
            when(value){
                is Long->putLong(name,value)
                is String->putString(name,value)
                is Int->putInt(name,value)
                is Boolean->putBoolean(name,value)
                is Float->putFloat(name,value)
                else ->throw IllegalArgumentException("Unsupport type")
            }

            apply()
        }
    }
}
