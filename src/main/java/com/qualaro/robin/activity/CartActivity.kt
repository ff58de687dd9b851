package com.qualaro.robin.activity

import androidx.appcompat.app.AppCompatActivity

/** The cart screen; its own content lies outside this code. */
class CartActivity : AppCompatActivity()
