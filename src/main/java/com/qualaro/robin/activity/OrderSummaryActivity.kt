package com.qualaro.robin.activity

import androidx.appcompat.app.AppCompatActivity

/** The order summary screen; its own content lies outside this code. */
class OrderSummaryActivity : AppCompatActivity()
