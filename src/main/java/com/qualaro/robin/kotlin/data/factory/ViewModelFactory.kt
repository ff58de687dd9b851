/*
 * Creates view models for ViewModelProvider: LiveVideoViewModel gets a new LiveVideoRepository,
 * and any other class is built through its public no-argument constructor, found by reflection.
 */
package com.qualaro.robin.kotlin.data.factory

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.qualaro.robin.kotlin.livevideo.repository.LiveVideoRepository
import com.qualaro.robin.kotlin.livevideo.viewmodel.LiveVideoViewModel

/**
 * Both aliases name the same factory, so either one can be passed where the other is expected.
 */
typealias LiveVideoViewModelFactory = ViewModelFactory
typealias ReservationViewModelFactory = ViewModelFactory

/** Creates the app's view models; LiveVideoViewModel gets its repository. */
class ViewModelFactory(context: Context) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        if (modelClass == LiveVideoViewModel::class.java) LiveVideoViewModel(LiveVideoRepository()) as T
        else modelClass.getConstructor().newInstance()
}
