package com.galvivo.auth

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/** Holds a maintenance popup's model and its countdown (seconds) across activity recreation. */
class MaintenanceViewModel(val maintenanceModel: MaintenanceDialog.MaintenanceModel) : ViewModel() {
    private val time = MutableLiveData(maintenanceModel.remainingTime)
    val remainingTime: LiveData<Int> = time
    private val handler = Handler(Looper.getMainLooper())
    private var counting = false

    private val tick = object : Runnable {
        override fun run() {
            val next = (time.value ?: 0) - 1
            time.value = next
            if (next >= 0) handler.postDelayed(this, 1000) else counting = false
        }
    }

    /** Counts the remaining time down once a second until it goes below zero; a running countdown goes on as is. */
    fun updateRemainingTime() {
        if (counting) return
        counting = true
        handler.postDelayed(tick, 1000)
    }

    override fun onCleared() {
        handler.removeCallbacks(tick)
    }

    class Factory(private val model: MaintenanceDialog.MaintenanceModel) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = MaintenanceViewModel(model) as T
    }
}
