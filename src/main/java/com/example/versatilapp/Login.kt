/*
 * Runs the login screen: it shows the locally stored version and terminal, checks connectivity,
 * license expiry and the remote app version, and then lets a user pick a name and sign in. In
 * onCreate, when the network is up and client and branch records exist, a coroutine under a
 * progress dialog shows the license date and compares the remote version with an expected value.
 * Users are loaded into the dropdown only when the versions match and a local row for that version
 * exists. bindUserSelection sets userId and nombre, which the login click uses for the password
 * and permission checks before it saves them and opens AlmacenList.
 */
package com.example.versatilapp

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.versatilapp.databinding.ActivityLoginBinding
import com.example.versatilapp.db.DataBaseHelper
import com.example.versatilapp.db.dbExterna
import com.example.versatilapp.fragment.FalloDialogFragment
import com.example.versatilapp.fragment.ProgressDialogFragment
import com.example.versatilapp.fragment.StatusDialogFragment
import com.example.versatilapp.fragment.VersionDialogFragment
import com.example.versatilapp.list.AlmacenList
import java.sql.SQLException
import java.text.SimpleDateFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Login : AppCompatActivity() {

    internal lateinit var binding: ActivityLoginBinding
    /**
     * Remote version strings joined by spaces; assigned only inside the timeOut branch, so reading
     * it before that branch runs throws UninitializedPropertyAccessException.
     */
    private lateinit var VER: String
    var exitoCreacion = false
    internal lateinit var dbHelper: DataBaseHelper
    private var numero = 0
    /**
     * Stays -1 until an entry is picked from the dropdown; the login click passes this value, not
     * the typed text, to verificarPassword and tienePermiso.
     */
    internal var userId = -1
    /**
     * Set together with userId by bindUserSelection and written to MyPrefs on a successful login.
     */
    internal var nombre = ""
    /**
     * Expected version string; stays empty unless the stored engine name is exactly mysql or
     * sqlserver, so any other engine can never match VER.
     */
    private var VERDATABASE = ""
    private var letra = ""
    private var descripcion = ""
    internal lateinit var dbExterna: dbExterna

    companion object {
        /**
         * Permission key passed to tienePermiso; a user without it cannot reach the inventory
         * list.
         */
        @Deprecated("")
        const val PERMISO_HACER_INVENTARIOS = "hacerinventarios"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        dbHelper = DataBaseHelper(this)

        supportActionBar?.hide()


        // The typed text, password and selection saved in onSaveInstanceState come back here, so a
        // rotation keeps the chosen user.
        if (savedInstanceState != null) {
            val inputText = savedInstanceState.getString("inputText", "")
            val inputGetPass = savedInstanceState.getString("inputGetPass", "")
            binding.autoCompleteTextView.setText(inputText)
            binding.etPass.setText(inputGetPass)
            userId = savedInstanceState.getInt("userId", -1)
            nombre = savedInstanceState.getString("nombre", "")

        }
        // Built before any remote call below, since both the startup checks and the login click
        // use it.
        dbExterna = dbExterna(this)


        val terminalData = dbHelper.getStoredTerminalData()
        val verData = dbHelper.getStoredVERData()
        val sucData = dbHelper.getStoredSUCData()
        if (verData != null) {

            val version = verData.version
            // Shows the locally stored version, not the remote one compared below.
            binding.tvVersion.text = "VERSIÓN $version"
        }
        if (terminalData != null) {
            letra = terminalData.suct_letra
            numero = terminalData.suct_numero
            descripcion = terminalData.suct_observaciones
            // For numero 3 and letra "A", an empty description gives "TERMINAL 3A"; with
            // description "CAJA" it gives "TERMINAL 3A | CAJA".
            if (descripcion.isEmpty()) {
                binding.tvTerminal.text = "TERMINAL $numero$letra"
            } else {
                binding.tvTerminal.text = "TERMINAL $numero$letra | $descripcion"
            }

        }

        binding.btnSetting.setOnClickListener {

            val intent = Intent(this, Root::class.java)
            startActivity(intent)
        }

        val autoCompleteTextView = findViewById<AutoCompleteTextView>(R.id.autoCompleteTextView)
        // Suggestions appear after the first typed character.
        autoCompleteTextView.threshold = 1
        val btnLogin = findViewById<LinearLayout>(R.id.btnLogin)
        val falloDialog = FalloDialogFragment()

        // Without Wi-Fi or cellular, the fields and button are disabled, so no remote check runs
        // and the login listener cannot fire.
        if (!isNetworkAvailable()) {
            falloDialog.setStatusText("NO HAY CONEXIÓN")
            falloDialog.show(supportFragmentManager, "fallo_dialog")
            binding.etPass.isEnabled = false
            binding.autoCompleteTextView.isEnabled = false
            binding.btnLogin.isEnabled = false

        } else {
            val clienteDatos = dbHelper.getStoredClienteData()
            val sucursal = dbHelper.getStoredSUCData()
            // If either record is missing, no progress dialog, version check or user list happens,
            // and the fields stay enabled with an empty dropdown.
            if (clienteDatos != null) {
                if (sucursal != null) {
                    showProgressDialog()

                    // Tied to the activity lifecycle, so the checks are cancelled if the screen is
                    // destroyed.
                    lifecycleScope.launch {
                        try {
                            val vigen = dbExterna.getVigenciaOnly(clienteDatos.numCliente, sucursal.id)
                            // Only the first row is shown; with no rows the license label keeps
                            // its layout text.
                            if (vigen.isNotEmpty()) {
                                val primerElemento = vigen[0]
                                val fechaOriginal = primerElemento.aiv_vigencia

                                println("Fecha original: $fechaOriginal")
                                // Day and month are zero-padded and joined with dashes, with the
                                // year last.
                                val formatoDeseado = SimpleDateFormat("dd-MM-yyyy")
                                val fechaFormateada = formatoDeseado.format(fechaOriginal)

                                println("Fecha formateada: $fechaFormateada")
                                binding.tvVigencia.text = "LICENCIA VIGENTE HASTA $fechaFormateada"

                            }
                            // Obtener la versión de forma asíncrona
                            val versiones = dbExterna.getVersion(this@Login)

                            val sharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
                            // Read from MyPrefs with a default of false, so unless the flag was
                            // stored as true, the no-connection dialog below appears even though
                            // the network check passed.
                            val timeOut = sharedPreferences.getBoolean("timeOut",false)
                            val falloDialog = FalloDialogFragment()

                            if (timeOut) {


                                if (versiones.isNotEmpty()) {

                                    // With two remote rows the result is "a b", which cannot equal
                                    // the single expected value, so only a single-version result
                                    // can match.
                                    VER = versiones.joinToString(separator = " ") { it.version }

                                    val existData = dbHelper.getStoredVERData()
                                    val storedVersionData = dbHelper.getStoredVersionData(VER)
                                    // Without a locally stored version row, neither the user list
                                    // nor any dialog appears; only the progress dialog is hidden.
                                    if (existData != null) {

                                        val dbDatos = dbHelper.getStoredDBData()
                                        val motor = dbDatos?.nombremotor
                                        if(motor == "mysql"){
                                            VERDATABASE = "5-23112023"
                                        }else if(motor == "sqlserver"){
                                            VERDATABASE = "5-23112023"
                                        }

                                        // Exact string comparison; any difference, including an
                                        // empty VERDATABASE, leads to the new-version dialog.
                                        if (VER == VERDATABASE) {
                                            // A local row for this exact version string is also
                                            // required before users are loaded.
                                            if (storedVersionData != null) {
                                                // Carga los usuarios en segundo plano y los muestra en la vista
                                                GlobalScope.launch(Dispatchers.IO) {
                                                    // Runs on the IO dispatcher outside lifecycleScope,
                                                    // then switches to Main because bindUserSelection
                                                    // touches views and hides the progress dialog.
                                                    val data = dbExterna.getDatosUsuarios(this@Login)
                                                    withContext(Dispatchers.Main) {
                                                        bindUserSelection(data, autoCompleteTextView)
                                                    }
                                                }
                                            } else {
                                                // This branch also disables the settings button, so
                                                // a local version mismatch blocks the settings
                                                // screen too.
                                                val versionDialog = VersionDialogFragment()
                                                versionDialog.setStatusText("TU VERSIÓN DE BASE DE DATOS NO COINCIDE, ACTUALIZA LA APP")
                                                versionDialog.show(supportFragmentManager, "status_dialog")
                                                binding.etPass.isEnabled = false
                                                binding.autoCompleteTextView.isEnabled = false
                                                binding.btnLogin.isEnabled = false
                                                binding.btnSetting.isEnabled = false
                                            }
                                        }else{
                                            // The remote version differs from the expected one;
                                            // settings stay reachable here, unlike the
                                            // local-mismatch branch.
                                            val versionDialog = VersionDialogFragment()
                                            versionDialog.setStatusText("TENEMOS UNA NUEVA VERSIÓN ($VER), ACTUALIZA LA APP")
                                            versionDialog.show(supportFragmentManager, "status_dialog")
                                            binding.etPass.isEnabled = false
                                            binding.autoCompleteTextView.isEnabled = false
                                            binding.btnLogin.isEnabled = false

                                        }
                                    }
                                }
                            } else {
                                falloDialog.setStatusText("NO HAY CONEXIÓN")
                                falloDialog.show(supportFragmentManager, "fallo_dialog")
                                binding.etPass.isEnabled = false
                                binding.autoCompleteTextView.isEnabled = false
                                binding.btnLogin.isEnabled = false
                            }
                        } catch (e: Exception) {
                            // Errors are only printed; the screen keeps whatever state it reached
                            // before the failure.
                            e.printStackTrace()
                        } finally {
                            // Ocultar la barra de carga independientemente del resultado
                            hideProgressDialog()
                        }
                    }
                }
            }
        }



        // Re-checks the license on every attempt before it looks at the password, so an expiry
        // after startup still blocks login.
        btnLogin.setOnClickListener {

            val text = binding.autoCompleteTextView.text
            Log.d("INPUTS", "$text")
            // Disabled for the duration of the attempt to prevent repeated submissions; the
            // finally block enables it again on every outcome.
            btnLogin.isEnabled = false
            lifecycleScope.launch {
                try {

                    val clienteDatos = dbHelper.getStoredClienteData()
                    val sucursal = dbHelper.getStoredSUCData()
                    // A missing client or branch record throws here, and the generic catch turns
                    // it into the retry message.
                    val vigen = dbExterna.getVigencia(clienteDatos!!.numCliente, sucursal!!.id)

                    // An empty result shows nothing, and the button is simply enabled again.
                    if (vigen.isNotEmpty()) {
                        val primerElemento = vigen[0]
                        val aiv_vigencia = primerElemento.aiv_vigencia
                        val aiv_fecha = primerElemento.aiv_fecha
                        // The record's own fecha is compared with its vigencia; when fecha is
                        // later, the license counts as expired.
                        if (aiv_fecha > aiv_vigencia) {
                            val statusDialog = StatusDialogFragment()
                            statusDialog.setStatusText("LICENCIA VENCIDA")
                            statusDialog.show(supportFragmentManager, "status_dialog")

                        } else {
                            val inputPassword = binding.etPass.text.toString()
                            val inputTXT = binding.autoCompleteTextView.text.toString()

                            // Verificar si los campos están vacíos
                            if (inputPassword.isEmpty() || inputTXT.isEmpty()) {
                                val statusDialog = StatusDialogFragment()
                                statusDialog.setStatusText("LLENA TODOS LOS CAMPOS")
                                statusDialog.show(supportFragmentManager, "status_dialog")

                            } else if (!dbExterna.verificarPassword(userId, inputPassword)) {
                                val statusDialog = StatusDialogFragment()
                                statusDialog.setStatusText("LA CONTRASEÑA ES INCORRECTA")
                                statusDialog.show(supportFragmentManager, "status_dialog")
                            } else {
                                val tienePermiso = dbExterna.tienePermiso(userId,PERMISO_HACER_INVENTARIOS,this@Login)
                                if (tienePermiso) {
                                    val intent = Intent(this@Login, AlmacenList::class.java)
                                    // userId and nombre are saved before AlmacenList starts, and
                                    // finish removes this screen from the back stack.
                                    val sharedPreferences =
                                        getSharedPreferences("MyPrefs", MODE_PRIVATE)
                                    val editor = sharedPreferences.edit()

                                    editor.putInt("userId", userId)
                                    editor.putString("nombre", nombre)
                                    editor.apply()

                                    startActivity(intent)
                                    finish()
                                } else {
                                    val statusDialog = StatusDialogFragment()
                                    statusDialog.setStatusText("NO TIENE PERMISO PARA HACER INVENTARIOS")
                                    statusDialog.show(
                                        supportFragmentManager,
                                        "status_dialog"
                                    )
                                }
                            }
                        }
                    }

                } catch (e: SQLException) {
                    // Both catch branches show the same retry message; SQLException must come
                    // first because the Exception branch would otherwise catch it.
                    e.printStackTrace()
                    Log.d("NUBE", "Error de SQL: $e")
                    mostrarError("VUELVA A INTENTAR HACER LOGIN")
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.d("NUBE", "Error inesperado: $e")
                    mostrarError("VUELVA A INTENTAR HACER LOGIN")
                } finally {
                    btnLogin.isEnabled = true
                }
            }
        }
    }

    /**
     * Every message shown through here gets the "ERROR: " prefix and reuses the status_dialog tag.
     */
    internal fun mostrarError(mensaje:String){
        val statusDialog = StatusDialogFragment()
        statusDialog.setStatusText("ERROR: $mensaje")
        statusDialog.show(supportFragmentManager, "status_dialog")

    }



    private fun showProgressDialog() {
        // Uses the tag that hideProgressDialog looks up, so the two must stay the same.
        val progressDialog = ProgressDialogFragment()
        progressDialog.show(supportFragmentManager, "progress_dialog")
    }

    internal fun hideProgressDialog() {
        // The safe cast yields null when no dialog is found, so repeated calls from the finally
        // block and bindUserSelection do nothing extra.
        val progressDialog = supportFragmentManager.findFragmentByTag("progress_dialog") as? ProgressDialogFragment
        progressDialog?.dismiss()
    }

    private fun isNetworkAvailable(): Boolean {
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // On API 23 and above only Wi-Fi or cellular transports count, so a network with only
        // another transport reports false; older APIs accept any connected active network.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork
            val capabilities = connectivityManager.getNetworkCapabilities(network)

            capabilities != null &&
                    (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
        } else {
            @Suppress("DEPRECATION")
            val networkInfo = connectivityManager.activeNetworkInfo
            networkInfo?.isConnected == true
        }
    }


    /**
     * Stores both fields and the current selection so a recreated activity can restore them in
     * onCreate and again in onRestoreInstanceState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString("inputText", binding.autoCompleteTextView.text.toString())
        outState.putString("inputGetPass", binding.etPass.text.toString())
        outState.putInt("userId", userId)
        outState.putString("nombre", nombre)
    }


    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        val inputText = savedInstanceState.getString("inputText")
        val inputGetPass = savedInstanceState.getString("inputGetPass")
        binding.autoCompleteTextView.setText(inputText)
        binding.etPass.setText(inputGetPass)
        // Without a saved value, userId falls back to -1, the same value as no selection.
        userId = savedInstanceState.getInt("userId", -1)
        nombre = savedInstanceState.getString("nombre", "")

    }


}
