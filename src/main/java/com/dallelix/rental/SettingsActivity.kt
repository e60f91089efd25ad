/*
 * Lets the user edit the server address: it shows the stored value and, on save, rejects blank
 * input. It then persists the trimmed text, points ApiClient at it and closes the screen.
 */
package com.dallelix.rental

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.dallelix.rental.databinding.ActivitySettingsBinding
import com.dallelix.rental.network.ApiClient

class SettingsActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.editServerUrl.setText(SettingsManager.getServerUrl(this))

        binding.buttonSave.setOnClickListener {
            val url = binding.editServerUrl.text.toString().trim()
            if (url.isBlank()) {
                Toast.makeText(this, "请输入服务器地址", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Storing the key also turns on cloud sync, because isCloudStorageEnabled only checks
            // whether the key exists.
            SettingsManager.setServerUrl(this, url)
            ApiClient.updateBaseUrl(url)
            Toast.makeText(this, "服务器地址已保存: $url", Toast.LENGTH_SHORT).show()
            finish()
        }
    }
}
