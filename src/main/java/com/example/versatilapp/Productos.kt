/*
 * Lets the user find an article by typed search or barcode scan, refuses it when the local SQLite
 * list already holds 25 articles or already contains that code, and then opens a bottom sheet for
 * entering a quantity and choosing to add, subtract or replace it. A search or scan reaches
 * dbExterna.getArticulos; its results go either into the adapter's list or through
 * handleScanResult to showBottomSheet, whose buttons call aceptarTipoOperacion, which launches
 * procesarOperacion in lifecycleScope. The flag bottomSheetShown is shared by every entry point:
 * showBottomSheet does nothing while it is true, so each path that should allow a new sheet clears
 * it first. A connectivity receiver registered in onResume and unregistered in onPause feeds
 * updateUI, which either re-enables the sheet's buttons or closes the sheet and clears the search.
 * The sheet's button fields are lateinit and are only assigned in showBottomSheet, so updateUI
 * touches them only while a sheet is showing.
 */
package com.example.versatilapp

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.Rect
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.widget.SearchView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.versatilapp.adapter.ArticulosAdapter
import com.example.versatilapp.data.ArticulosData
import com.example.versatilapp.data.SucursalData
import com.example.versatilapp.databinding.FragmentProductosBinding
import com.example.versatilapp.db.DataBaseHelper
import com.example.versatilapp.db.dbExterna
import com.example.versatilapp.fragment.CustomDialogFragment
import com.example.versatilapp.fragment.FalloDialogFragment
import com.example.versatilapp.fragment.ProgressDialogFragment
import com.example.versatilapp.fragment.StatusDialogFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch

/**
 * Implements ArticulosAdapter.OnItemClickListener, but onCreateView registers a separate anonymous
 * listener with the adapter, and that listener holds the item-click logic.
 */
class Productos : Fragment() , ArticulosAdapter.OnItemClickListener{
    /**
     * The text field inside the SearchView, found through the appcompat internal id so its text
     * colour can be changed.
     */
    private var searchEditText: EditText? = null
    /**
     * Supplies the article search results through getArticulos; created in onCreateView, so it
     * must not be used before the view exists.
     */
    lateinit var dbExterna: dbExterna
    lateinit var binding: FragmentProductosBinding
    lateinit var adapter: ArticulosAdapter
    /**
     * Local SQLite helper: gives the saved article list used for the 25-item and duplicate checks,
     * and the stored branch record.
     */
    lateinit var dbHelper: DataBaseHelper
    /**
     * Stays -1 unless getStoredSUCData returns a record; passed as the last argument of every
     * getArticulos call.
     */
    var idSucursal : Int = -1
    var bottomSheetDialog: BottomSheetDialog? = null
    /**
     * While true, showBottomSheet returns at once. It is set after a sheet is shown and cleared by
     * the scanner button, item clicks, search focus and text changes, Cancel, cancel-by-back or
     * outside touch, and by dismissals for lost connectivity.
     */
    var bottomSheetShown : Boolean = false

    /**
     * Read from shared preferences in onCreateView together with nombre.
     */
    private var userId : Int = -1
    private var nombre : String = ""


    /**
     * True only between onResume and onPause; the reconnect dialog and the closing of the sheet on
     * disconnect both require it.
     */
    private var isFragmentVisible = false
    /**
     * Set to true when the receiver sees no connection and cleared only when the reconnect dialog
     * is actually shown.
     */
    private var isNetworkPreviouslyDisconnected = false // Para evitar mostrar el diálogo varias veces
    var progressDialog: ProgressDialogFragment? = null

    /**
     * These bottom sheet controls are reassigned each time showBottomSheet builds a new sheet, so
     * they always refer to the most recent sheet.
     */
    lateinit var btnCancelar: LinearLayout
    lateinit var btnSumar: LinearLayout
    lateinit var progressBar: ProgressBar
    lateinit var btnSustituir: LinearLayout
    lateinit var bntRestar: LinearLayout
    private lateinit var padreInputCantidad: LinearLayout
    private lateinit var padreDetalles: LinearLayout
    /**
     * The keyboard-detection listener currently attached to the fragment's view tree; kept so that
     * it can be removed later.
     */
    private var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    /**
     * Lets the layout listener act only when the keyboard changes between shown and hidden, and
     * not on every layout pass.
     */
    private var isKeyboardVisible = false
    /**
     * Starts false, so a first "connected" broadcast after a disconnect is treated as a
     * reconnection.
     */
    private var isNetworkConnected = false

    /**
     * Warehouse id from shared preferences (-1 if absent), passed as the first argument of every
     * getArticulos call.
     */
    var almacenId: Int = -1
    private var almacen: String = ""
    /**
     * Last lowercased query seen by onQueryTextChange; only a text different from it clears the
     * result list.
     */
    private var inputCompare :String = ""
    /**
     * Builds the view, reads stored settings and wires the scanner, search button, list clicks and
     * SearchView callbacks. dbHelper must be created before getStoredSUCData is called.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Inflated without attaching to the container; the fragment manager attaches the returned
        // root.
        binding = FragmentProductosBinding.inflate(inflater, container, false)
        val rootView = binding.root

        binding.searchView.requestFocus()
        progressDialog = ProgressDialogFragment()

        searchEditText = binding.searchView.findViewById(androidx.appcompat.R.id.search_src_text)

        dbHelper = DataBaseHelper(requireContext())
        dbExterna = dbExterna(requireContext())

        searchEditText?.setTextColor(ContextCompat.getColor(requireContext(), R.color.primaryColor))

        // The keys "almacen" and "nombre" must already be stored: the !! on the two string reads
        // throws when either key is missing.
        val sharedPreferences = requireContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        almacenId = sharedPreferences.getInt("almacenId", -1)
        almacen = sharedPreferences.getString("almacen", null)!!
        userId = sharedPreferences.getInt("userId", -1)
        nombre = sharedPreferences.getString("nombre", null)!!

        val sucursalData: SucursalData? = dbHelper.getStoredSUCData()

// Si no es null, puedes acceder a 'id'
        sucursalData?.let {
            idSucursal = it.id
        }
        val searchView = binding.searchView
        val btnLupa = binding.btnLupa

        // The built-in magnifier icon is cleared because btnLupa runs the search.
        val searchIcon = searchView.findViewById<ImageView>(androidx.appcompat.R.id.search_mag_icon)
        searchIcon.setImageDrawable(null)

        // The scan result returns through barcodeLauncher, which runs the list checks and then
        // handleScanResult without opening the quantity sheet.
        binding.btnScanner.setOnClickListener {
            bottomSheetShown = false  // Asegurarse de que el bottom sheet peude abrirse nuevamente
            barcodeLauncher.launch(ScanOptions())  // Lanza el escaneo directamente
        }
        val recyclerView = binding.recyclerView
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        // The list starts empty and is filled only by updateData after a search.
        val articulos = emptyList<ArticulosData>()
        adapter = ArticulosAdapter(articulos)
        recyclerView.adapter = adapter

        // Manual search: an empty query does nothing. It calls getArticulos with 5 and true,
        // whereas the keyboard submit and scan paths pass false.
        btnLupa.setOnClickListener {
            val searchTerm = searchView.query.toString()

            if (searchTerm.isNotEmpty()) {
                // The button stays disabled while the coroutine runs so that a second search
                // cannot overlap; the finally block always re-enables it and hides the spinner.
                btnLupa.isEnabled = false
                binding.progressBar3.visibility = View.VISIBLE
                lifecycleScope.launch {
                    try {
                        val lowercaseArticulo = searchTerm.lowercase(Locale.getDefault())
                        val searchResults = dbExterna.getArticulos(
                            almacenId,
                            lowercaseArticulo,
                            5,
                            true,
                            requireContext(),
                            idSucursal
                        )
                        // Results are deduplicated by art_id before they are shown.
                        val uniqueSearchResults = uniqueArticulos(searchResults)
                        adapter.updateData(uniqueSearchResults)
                        searchView.clearFocus()
                        hideKeyboard()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        showToast("PROBLEMAS BUSCANDO EL ARTÍCULO: ${e.message}")
                        btnLupa.isEnabled = true
                    } finally {
                        binding.progressBar3.visibility = View.GONE
                        btnLupa.isEnabled = true
                    }
                }
            }
        }
        // Tapping a listed article runs the same limit and duplicate checks as the other paths
        // before it opens the quantity sheet.
        adapter.setOnItemClickListener(object : ArticulosAdapter.OnItemClickListener {
            override fun onItemClick(articulo: ArticulosData) {
                // Manejar el evento de clic aquí
                bottomSheetShown = false  // Resetea el estado del bottom sheet para permitir su apertura.

                // Verificar si ya hay 25 artículos en SQLite
                val articulos = dbHelper.obtenerArticulosDesdeSQLite()
                // The local list may hold at most 25 articles; from the 25th on, no sheet is
                // opened.
                if (articulos.size >= 25) {
                    val dialog = StatusDialogFragment()
                    dialog.setStatusText("NO SE PUEDEN AGREGAR MAS ARTICULOS, LA LISTA YA TIENE 25 ARTICULOS")
                    dialog.show(childFragmentManager, "status_dialog")
                    return
                }

                // Verificar si el artículo ya existe en SQLite
                val articuloExiste = articulos.any { it.art_codigo == articulo.art_codigo }
                if (articuloExiste) {
                    val dialog = StatusDialogFragment()
                    dialog.setStatusText("EL ARTICULO YA EXISTE EN LA LISTA")
                    dialog.show(childFragmentManager, "status_dialog")
                    return
                }

                showBottomSheet(articulo)
            }
        })
        // Any focus change on the query, gained or lost, clears the flag.
        searchView.setOnQueryTextFocusChangeListener { v, hasFocus ->
            bottomSheetShown = false  // Permite volver a mostrar el bottom sheet cuando se reactiva el foco.
        }
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Keyboard submit: the checks run inside the coroutine and compare the lowercased
            // query against both the main and the alternate code, ignoring case.
            override fun onQueryTextSubmit(query: String?): Boolean {
                if (!query.isNullOrEmpty()) {
                    binding.progressBar3.visibility = View.VISIBLE
                    lifecycleScope.launch {
                        try {
                            val lowercaseArticulo = query.lowercase(Locale.getDefault())
                            // Verificar si ya hay 25 artículos en SQLite
                            val articulos = dbHelper.obtenerArticulosDesdeSQLite()
                            if (articulos.size >= 25) {
                                val dialog = StatusDialogFragment()
                                dialog.setStatusText("NO SE PUEDEN AGREGAR MAS ARTICULOS, LA LISTA YA TIENE 25 ARTICULOS")
                                dialog.show(childFragmentManager, "status_dialog")
                                return@launch
                            }

                            // Verificar si el artículo ya existe en SQLite
                            val articuloExiste = articulos.any { it.art_codigo.equals(lowercaseArticulo, ignoreCase = true) ||
                                    it.art_codigoalterno.equals(lowercaseArticulo, ignoreCase = true)
                            }
                            if (articuloExiste) {
                                val dialog = StatusDialogFragment()
                                dialog.setStatusText("EL ARTICULO YA EXISTE EN LA LISTA")
                                dialog.show(childFragmentManager, "status_dialog")
                                return@launch
                            }

                            // Realizar la búsqueda
                            val searchResults = dbExterna.getArticulos(almacenId, lowercaseArticulo, 5, false, requireContext(),idSucursal)
                            val uniqueSearchResults = uniqueArticulos(searchResults)

                            // The size test uses the raw results, not the deduplicated ones. Two
                            // rows with the same art_id give size 2, so the list is shown with one
                            // entry instead of the sheet opening.
                            if (searchResults.size == 1) {
                                // Si solo hay un resultado, simular el escaneo y abrir el BottomSheet
                                handleScanResult(lowercaseArticulo, showQuantityDialog = true)
                            } else {
                                adapter.updateData(uniqueSearchResults)
                                searchView.clearFocus()
                                hideKeyboard()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            showToast("PROBLEMAS BUSCANDO EL ARTÍCULO: ${e.message}")
                        } finally {
                            binding.progressBar3.visibility = View.GONE
                        }
                    }
                }
                // Returning true marks the submit as handled, so SearchView does not run its own
                // default submit action.
                return true
            }

            // Clears the results whenever the text differs from the last one seen. For example,
            // typing "ab" after "a" empties the list, so results from an older query never stay
            // next to new text.
            override fun onQueryTextChange(newText: String?): Boolean {
                val lowercaseArticulo = newText?.lowercase(Locale.getDefault()) ?: ""

                if (lowercaseArticulo.isEmpty() || inputCompare != lowercaseArticulo) {
                    adapter.updateData(emptyList())  // Limpiar el adaptador
                    bottomSheetShown = false  // Permite volver a mostrar el bottom sheet
                    inputCompare = lowercaseArticulo
                }
                return true
            }
        })

        return rootView
    }


    /**
     * Builds a new sheet on each call. It returns without doing anything while bottomSheetShown is
     * true, which stops a sheet from opening twice when several triggers fire together.
     */
    @SuppressLint("SetTextI18n", "WrongViewCast")
    private fun showBottomSheet(scanResult: ArticulosData?) {

        if (!bottomSheetShown) {
            // Inflated with no parent; its layout params only exist once setContentView has placed
            // it in the dialog.
            val bottomSheetView = layoutInflater.inflate(R.layout.bottom_sheet_layout25, null)

            // This local nombre shadows the field of the same name and holds the sheet's
            // article-name TextView.
            val nombre = bottomSheetView.findViewById<TextView>(R.id.articulo_scan)
            val tvCantidad = bottomSheetView.findViewById<TextView>(R.id.tvCantidad)
            val tvUI = bottomSheetView.findViewById<TextView>(R.id.tvUI)
            val tvUltimoInv = bottomSheetView.findViewById<TextView>(R.id.tvUltimoInv)

            val editTextCantidad = bottomSheetView.findViewById<EditText>(R.id.editTextCantidad)
            val masButton = bottomSheetView.findViewById<ImageView>(R.id.mas)
            val menosButton = bottomSheetView.findViewById<ImageView>(R.id.menos)

            btnCancelar = bottomSheetView.findViewById(R.id.buttonClose)
            btnSumar = bottomSheetView.findViewById(R.id.btnSumar)
            progressBar = bottomSheetView.findViewById(R.id.progressBar33)
            btnSustituir = bottomSheetView.findViewById(R.id.btnSustituir)
            bntRestar = bottomSheetView.findViewById(R.id.bntRestar)
            padreInputCantidad =  bottomSheetView.findViewById(R.id.padreInputCantidad)
            padreDetalles = bottomSheetView.findViewById(R.id.padreDetalles)


            // Treats the keyboard as open when the hidden part of the screen is more than 15% of
            // the root height. For example, with a root height of 2000 and a visible bottom of
            // 1200, 800 > 300, so the keyboard counts as open.
            val listener = ViewTreeObserver.OnGlobalLayoutListener {
                val r = Rect()
                view?.getWindowVisibleDisplayFrame(r)
                // Returns without acting when the fragment has no view, for example after
                // onDestroyView.
                val screenHeight = view?.rootView?.height ?: return@OnGlobalLayoutListener
                val keypadHeight = screenHeight - r.bottom

                if (keypadHeight > screenHeight * 0.15) { // Si el teclado está visible
                    if (!isKeyboardVisible) {
                        isKeyboardVisible = true
                        // Modifica el layout del BottomSheet cuando el teclado aparece
                        // Colapsa padreDetalles
                        val layoutParamsDetalles = padreDetalles.layoutParams as LinearLayout.LayoutParams
                        // Collapses the details block to zero height so the quantity input can
                        // take the whole space above the keyboard.
                        layoutParamsDetalles.height = 0
                        layoutParamsDetalles.weight = 0f
                        padreDetalles.layoutParams = layoutParamsDetalles

                        // Ajusta el layout params de padreInputCantidad para que ocupe más espacio
                        val layoutParamsInputCantidad = padreInputCantidad.layoutParams as LinearLayout.LayoutParams
                        layoutParamsInputCantidad.height = ViewGroup.LayoutParams.MATCH_PARENT
                        layoutParamsInputCantidad.weight = 1f
                        padreInputCantidad.layoutParams = layoutParamsInputCantidad
                    }
                } else { // Si el teclado no está visible
                    if (isKeyboardVisible) {
                        isKeyboardVisible = false
                        // Restaura el BottomSheet cuando el teclado se cierra
                        // Ajusta el layout params para que padreDetalles tenga su altura original
                        val layoutParamsDetalles = padreDetalles.layoutParams as LinearLayout.LayoutParams
                        // Puts both blocks back to wrap_content with no weight when the keyboard
                        // closes.
                        layoutParamsDetalles.height = ViewGroup.LayoutParams.WRAP_CONTENT
                        layoutParamsDetalles.weight = 0f
                        padreDetalles.layoutParams = layoutParamsDetalles

                        // Restaura el layout params de padreInputCantidad a su tamaño original
                        val layoutParamsInputCantidad = padreInputCantidad.layoutParams as LinearLayout.LayoutParams
                        layoutParamsInputCantidad.height = ViewGroup.LayoutParams.WRAP_CONTENT
                        layoutParamsInputCantidad.weight = 0f
                        padreInputCantidad.layoutParams = layoutParamsInputCantidad
                    }
                }
            }
            // The previous sheet's listener is removed before this one is added, so only the
            // latest stays on the fragment's view tree, and that is the one onDestroyView removes.
            view?.viewTreeObserver?.removeOnGlobalLayoutListener(globalLayoutListener)
            globalLayoutListener = listener
            view?.viewTreeObserver?.addOnGlobalLayoutListener(globalLayoutListener)

            // Listener para detectar cuando el EditText de cantidad reciba el foco
            editTextCantidad.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    val layoutParams = bottomSheetView.layoutParams
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                    bottomSheetView.layoutParams = layoutParams
                } else {
                    val layoutParams = bottomSheetView.layoutParams
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    bottomSheetView.layoutParams = layoutParams
                }
                // Verificar si el texto actual es "0" y borrarlo si gana el foco
                if (hasFocus && editTextCantidad.text.toString() == "0") {
                    editTextCantidad.text.clear()
                }
            }


            // Shows the last inventory capture time. Any parse or format error is only logged, and
            // tvUltimoInv then keeps whatever text it already had.
            try {
// Obtener la cadena de date-time desde scanResult.inv_fechacaptura y validar no nulo
                val inv = scanResult?.inv_fechacaptura
                if (inv.isNullOrBlank()) {
                    tvUltimoInv.text = ""
                } else {

// Definir el formato de entrada ajustado a la nueva forma de la cadena de fecha y hora
                    val formatoEntrada = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())

// Intentar parsear la cadena de date-time
                    val fechaHoraDate = formatoEntrada.parse(inv)

// Obtener la fecha actual
                    val fechaActual = Date()

// Verificar si la fecha parseada es válida
                    if (fechaHoraDate != null) {
                        val diferenciaMillis = fechaActual.time - fechaHoraDate.time
                        // toDays truncates, so 30 days and 23 hours counts as 30 and still falls
                        // in the "recent" branch.
                        val diasDiferencia = TimeUnit.MILLISECONDS.toDays(diferenciaMillis)

                        // The output uses a Spanish locale, with the day first and a 12-hour clock
                        // with an AM/PM marker.
                        val formatoSalida = SimpleDateFormat("dd/MM/yyyy h:mm a", Locale("es", "ES"))
                        val dateParser = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
                        // The string is parsed a second time for display; if that parse returned
                        // null, the current time would be shown instead.
                        val date = dateParser.parse(inv) ?: Date() // usa fecha actual si parse falla

// Luego haces el formateo
                        val fechaHoraFormateada = formatoSalida.format(date)
                        tvUltimoInv.text = fechaHoraFormateada

// Cambiar el color del texto y el estilo según la diferencia de días
                        if (diasDiferencia <= 30) {
                            tvUltimoInv.setTextColor(ContextCompat.getColor(requireContext(), R.color.fechaMENOSS30))
                            tvUI.setTextColor(ContextCompat.getColor(requireContext(), R.color.fechaMENOSS30))
                            tvUltimoInv.setTypeface(null, Typeface.BOLD)
                            tvUI.setTypeface(null, Typeface.BOLD)
                        } else {
                            tvUltimoInv.setTextColor(ContextCompat.getColor(requireContext(), R.color.fechaMAS30))
                            tvUltimoInv.setTypeface(null, Typeface.NORMAL)
                            tvUI.setTypeface(null, Typeface.NORMAL)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("error de parseo", e.toString())
            }
            val textoOriginal = scanResult?.art_nombre ?: ""
            // Names longer than 50 characters are cut. A 60-character name becomes its first 50
            // characters plus "...", which gives 53 characters.
            val textoModificado = if (textoOriginal.length > 50) {
                "${textoOriginal.substring(0, 50)}..."
            } else {
                textoOriginal
            }

            nombre.text = textoModificado
            // A missing article or stock value is shown as 0, and formatFloat prints it as "0".
            val existencia = scanResult?.exi_existencia ?: 0f
            tvCantidad.text = "EXISTENCIA ACTUAL: ${formatFloat(existencia)}"
            val cantidadActual = 0
            editTextCantidad.setText(cantidadActual.toString())


            // Configurar el click listener para el botón 'Cancelar'
            btnCancelar.setOnClickListener {
                bottomSheetDialog?.dismiss()
                bottomSheetShown = false
                binding.searchView.setQuery("", false)
                binding.searchView.requestFocus()

            }

            // The operation code passed on is 1 for add, 2 for subtract and 3 for replace; all
            // three go through the same validation.
            btnSumar.setOnClickListener {
                aceptarTipoOperacion(editTextCantidad, scanResult, 1)

            }
            bntRestar.setOnClickListener {
                aceptarTipoOperacion(editTextCantidad, scanResult, 2)
            }

            btnSustituir.setOnClickListener {
                aceptarTipoOperacion(editTextCantidad, scanResult, 3)
            }

            // Configurar el click listener para el botón 'Más'
            masButton.setOnClickListener { // Lógica para manejar el clic en el botón 'Más'
                // Anything that is not a whole number counts as 0. Both "abc" and "2.5" turn into
                // "1" after one press.
                val cantidadEditText = editTextCantidad.text.toString()
                var cantidad = cantidadEditText.toIntOrNull() ?: 0
                cantidad++
                editTextCantidad.setText(cantidad.toString())

            }

            // Configurar el click listener para el botón 'Menos'
            menosButton.setOnClickListener { // Lógica para manejar el clic en el botón 'Menos'
                val cantidadEditText = editTextCantidad.text.toString()
                // Never goes below 0. A text such as "2.5" reads as 0 and stays unchanged.
                var cantidad = cantidadEditText.toIntOrNull() ?: 0
                if (cantidad > 0) {
                    cantidad--
                    editTextCantidad.setText(cantidad.toString())
                }
            }
            // Inicializar el BottomSheetDialog
            bottomSheetDialog = BottomSheetDialog(requireContext())

            bottomSheetDialog?.setContentView(bottomSheetView)

            // The content view's parent is the dialog's bottom sheet container; the sheet is
            // forced open fully instead of starting half-expanded.
            val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetView.parent as View)

            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED

            // Configurar la altura del BottomSheetView para que ocupe toda la pantalla
            val bottomSheetLayout = bottomSheetDialog?.findViewById<CoordinatorLayout>(R.id.bottomSheetLayout)
            bottomSheetLayout?.minimumHeight = Resources.getSystem().displayMetrics.heightPixels

            // Configurar el listener de cancelación para restablecer la bandera
            bottomSheetDialog?.setOnCancelListener {
                bottomSheetShown = false
            }
            // Mostrar el BottomSheetDialog
            if (bottomSheetDialog != null && !bottomSheetDialog!!.isShowing) {
                bottomSheetDialog!!.show()
            }
            // Set after show, so later calls do nothing until one of the reset paths clears it.
            bottomSheetShown = true
        }
    }

    /**
     * Runs when add, subtract or replace is pressed. It checks the network, validates the
     * quantity, locks the sheet and hands the operation to procesarOperacion in a coroutine.
     */
    private fun aceptarTipoOperacion(editTextCantidad: EditText, scanResult: ArticulosData?, tipoOperacion : Int) {
        // Verificar la conexión a la red
        if (!isNetworkAvailable()) {
            // With no connection the sheet is closed and the flag cleared before the failure
            // dialog appears, so the same article can be opened again later.
            bottomSheetDialog?.dismiss()
            bottomSheetShown = false
            // Si no hay conexión a Internet, mostrar un diálogo de fallo
            val falloDialog = FalloDialogFragment()
            falloDialog.setStatusText("NO HAY CONEXIÓN")
            falloDialog.show(childFragmentManager, "fallo_dialog")
            return
        }

        // Resto del código para procesar el input si hay conexión a Internet
        val inputText = editTextCantidad.text.toString()
        // The value is rounded to three decimals through a US-locale format, so the decimal point
        // is always "."; text that cannot be parsed becomes 0 and is rejected below.
        var  inputCantidad = inputText.toFloatOrNull()
        if (inputCantidad != null) {
            val formattedString = String.format(Locale.US, "%.3f", inputCantidad)
             inputCantidad = formattedString.toFloat()
        }else {
            // Manejar el caso en que inputCantidad no pueda ser convertido a un float
            inputCantidad = 0f
        }

        // Validar que la cantidad ingresada sea mayor que 0
        if (scanResult != null && inputCantidad > 0f && isNetworkAvailable()) {
            // The check reads the raw text, not the rounded number. For example, "1.23456" rounds
            // to 1.235 but is still rejected because five digits follow the point.
            if (inputText .contains(".") && inputText .substringAfter(".").length > 3) {
                val dialog = StatusDialogFragment()
                dialog.setStatusText("LA CANTIDAD INGRESADA NO PUEDE TENER MÁS DE TRES DECIMALES.")
                dialog.show(childFragmentManager, "status_dialog")
                return
            }else{
                // Proceder con la lógica original si la cantidad es válida
                Log.e("entrando", "esta entrando al life")
                // While the operation runs, touching outside cannot close the sheet and all four
                // buttons are disabled. Within this fragment only updateUI re-enables them, when a
                // connected state is reported while the sheet is showing.
                bottomSheetDialog?.setCanceledOnTouchOutside(false)
                progressBar.visibility = View.VISIBLE
                btnSumar.isEnabled = false
                btnCancelar.isEnabled = false
                bntRestar.isEnabled = false
                btnSustituir.isEnabled =false

                lifecycleScope.launch {

                    // Gets the fragment, the article's main code, the operation code, the rounded
                    // quantity and the whole article; scanResult is known to be non-null here.
                    procesarOperacion(this@Productos, scanResult.art_codigo, tipoOperacion, inputCantidad, scanResult)
                }
            }
        } else {
            // Si la cantidad no es válida, mostrar un mensaje de error al usuario
            val dialog = StatusDialogFragment()
            dialog.setStatusText("LA CANTIDAD INGRESADA DEBE SER MAYOR QUE 0 Y EL ARTÍCULO DEBE SER VÁLIDO")
            dialog.show(childFragmentManager, "status_dialog")
        }
    }
    /**
     * Registered in a property initializer, so the launcher exists before the fragment is created,
     * as registerForActivityResult requires. A null result means the scan was cancelled, and
     * nothing happens.
     */
    private val barcodeLauncher = registerForActivityResult(ScanContract()) { result: ScanIntentResult ->
        if (result.contents != null) {
            val scanResult = result.contents
            // Verificar si la lista alcanzó los 25 artículos
            val articulos = dbHelper.obtenerArticulosDesdeSQLite()
            if (articulos.size >= 25) {
                val dialog = StatusDialogFragment()
                dialog.setStatusText("NO SE PUEDEN AGREGAR MAS ARTICULOS, LA LISTA YA TIENE 25 ARTICULOS")
                dialog.show(childFragmentManager, "status_dialog")
                return@registerForActivityResult
            }

            // Verificar si el artículo ya existe en SQLite
            val articuloExiste = articulos.any { it.art_codigo.equals(scanResult, ignoreCase = true) || it.art_codigoalterno.equals(scanResult, ignoreCase = true) }
            if (articuloExiste) {
                val dialog = StatusDialogFragment()
                dialog.setStatusText("EL ARTICULO YA EXISTE EN LA LISTA")
                dialog.show(childFragmentManager, "status_dialog")
                return@registerForActivityResult
            }

            // Solo si todo pasa, continuar con la lógica de agregar el artículo
            handleScanResult(scanResult, showQuantityDialog = false)
        }
    }

    /**
     * Removes the keyboard listener while view is still available, before super tears down the
     * view.
     */
    override fun onDestroyView() {
        // Asegúrate de remover el listener cuando la vista se destruye
        view?.viewTreeObserver?.removeOnGlobalLayoutListener(globalLayoutListener)
        super.onDestroyView()
    }
    /**
     * The receiver is registered here and unregistered in onPause, so the two calls always come in
     * pairs. The UI is brought in line with the current connection state at once instead of
     * waiting for a broadcast.
     */
    override fun onResume() {
        super.onResume()
        isFragmentVisible = true

        // Registrar el receptor de cambios de conectividad
        val filter = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        requireContext().registerReceiver(connectivityReceiver, filter)
        // Actualizar el estado de la UI según la conectividad inicial
        updateUI(isNetworkAvailable())
    }

    /**
     * Must match the registration in onResume, because unregistering a receiver that is not
     * registered throws.
     */
    override fun onPause() {
        super.onPause()
        isFragmentVisible = false
        // Desregistrar el receptor de cambios de conectividad
        requireContext().unregisterReceiver(connectivityReceiver)
    }
    /**
     * Every "disconnected" broadcast shows the failure dialog and records the loss. The next
     * "connected" one shows the restored dialog only if the fragment is visible. If it is not, the
     * flags are left unchanged, so a later connected broadcast while visible still shows the
     * dialog.
     */
    private val connectivityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val isConnected = isNetworkAvailable()
            // Mostrar el CustomDialogFragment solo si la red estaba previamente desconectada y ahora está conectada
            if (isConnected && !isNetworkConnected && isNetworkPreviouslyDisconnected) {
                if (isFragmentVisible) {
                    val message = "¡LA CONEXIÓN DE RED SE HA RESTABLECIDO!"
                    val customDialog = CustomDialogFragment.newInstance(message)
                    customDialog.show(childFragmentManager, "custom_dialog_tag")
                    isNetworkConnected = true
                    isNetworkPreviouslyDisconnected = false // Resetear el estado de la red
                }
            } else if (!isConnected) {
                // Mostrar el diálogo de "NO HAY CONEXIÓN" cuando se detecta que no hay conexión
                val falloDialog = FalloDialogFragment()
                falloDialog.setStatusText("NO HAY CONEXIÓN")
                falloDialog.show(childFragmentManager, "fallo_dialog")
                isNetworkConnected = false
                isNetworkPreviouslyDisconnected = true // Actualizar el estado de la red
            }

            // Runs for every broadcast, including a connected one that shows no dialog.
            updateUI(isConnected)
        }
    }

    /**
     * When connected, it only re-enables a sheet that is still showing, undoing the lock set by
     * aceptarTipoOperacion. When disconnected, it always hides the keyboard and clears the search;
     * it closes the sheet and shows a failure dialog only if the sheet is open and the fragment is
     * visible.
     */
    private fun updateUI(isConnected: Boolean) {
        if (isConnected) {
            if (bottomSheetDialog?.isShowing == true) {
                bottomSheetDialog?.setCanceledOnTouchOutside(true)
                progressBar.visibility = View.GONE
                btnSumar.isEnabled = true
                btnCancelar.isEnabled = true
                bntRestar.isEnabled = true
                btnSustituir.isEnabled =true
            }
        } else {
                hideKeyboard()
                binding.searchView.setQuery("", false)
                binding.searchView.requestFocus()

                // Cerrar el BottomSheet si está mostrado y continuar mostrando el diálogo
                if (bottomSheetDialog?.isShowing == true && isFragmentVisible) {
                    bottomSheetDialog?.dismiss()
                    bottomSheetShown = false

                    // Mostrar diálogo de "NO HAY CONEXIÓN"
                    val falloDialog = FalloDialogFragment()
                    falloDialog.setStatusText("NO HAY CONEXIÓN")
                    falloDialog.show(childFragmentManager, "fallo_dialog")
                }

        }
    }
    /**
     * On API 23 and up, the connection counts only if the active network has a Wi-Fi or cellular
     * transport, so other transports count as no connection. Older versions use
     * activeNetworkInfo.isConnected.
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        } else {
            val networkInfo = connectivityManager.activeNetworkInfo
            networkInfo?.isConnected == true
        }
    }
    /**
     * Uses the window token of the currently focused view; when nothing in the fragment has focus,
     * the keyboard is left alone.
     */
    fun hideKeyboard() {
        val inputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        view?.findFocus()?.let {
            inputMethodManager.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }
    // Función para formatear Float
    private fun formatFloat(value: Float): String {
        return if (value % 1.0f == 0.0f) {
            // Si el número es un entero (es decir, 10.0)
            String.format("%.0f", value)
        } else {
            // Si el número tiene decimales útiles
            String.format("%s", value)
        }
    }

    /**
     * Keeps the first row for each art_id and preserves the original order.
     */
    fun uniqueArticulos(articulos: List<ArticulosData>): List<ArticulosData> {
        return articulos.distinctBy { it.art_id }
    }

    /**
     * Repeats the 25-item and duplicate checks, searches again, and prefers results whose main or
     * alternate code equals the scanned text, ignoring case. Either the first match opens the
     * quantity sheet, or it is listed with the query filled in.
     */
    private fun handleScanResult(scanResult: String, showQuantityDialog: Boolean = true) {
        // Verificar si la lista alcanzó los 25 artículos
        val articulos = dbHelper.obtenerArticulosDesdeSQLite()
        if (articulos.size >= 25) {
            val dialog = StatusDialogFragment()
            dialog.setStatusText("NO SE PUEDEN AGREGAR MAS ARTICULOS, LA LISTA YA TIENE 25 ARTICULOS")
            dialog.show(childFragmentManager, "status_dialog")
            return
        }

        // Verificar si el artículo ya existe en SQLite
        val articuloExiste = articulos.any { it.art_codigo == scanResult }
        if (articuloExiste) {
            val dialog = StatusDialogFragment()
            dialog.setStatusText("EL ARTICULO YA EXISTE EN LA LISTA")
            dialog.show(childFragmentManager, "status_dialog")
            return
        }

        // solo se ejecuta si todo lo anterior ha pasado sin problemas
        lifecycleScope.launch {
            try {
                // Uses the text exactly as received: a scan keeps its original case, while a
                // keyboard submit arrives lowercased.
                val searchResults = dbExterna.getArticulos(almacenId, scanResult, 5, false, requireContext(), idSucursal)
                if (searchResults.isNotEmpty()) {
                    val exactMatchResults = searchResults.filter {
                        it.art_codigo.equals(scanResult, ignoreCase = true) || it.art_codigoalterno.equals(scanResult, ignoreCase = true)
                    }
                    // For example, if "123" returns an article whose code is "9123" and another
                    // whose alternate code is "123", only the second is kept. With no exact match,
                    // all results are used, and the first one then wins.
                    val uniqueSearchResults = uniqueArticulos(exactMatchResults.ifEmpty { searchResults })
                    val singleScanResult = uniqueSearchResults.take(1)

                    if (showQuantityDialog) {
                        // first() cannot fail here: the results were non-empty, and deduplication
                        // keeps at least one row.
                        val fragmentResult = singleScanResult.first()
                        showBottomSheet(fragmentResult)
                    } else {
                        // setQuery runs before updateData because it triggers onQueryTextChange,
                        // which empties the adapter whenever the text changes. The other order
                        // would wipe the list that has just been set.
                        binding.searchView.setQuery(scanResult, false)
                        adapter.updateData(singleScanResult)
                        binding.searchView.clearFocus()
                        hideKeyboard()
                    }
                } else {
                    // Manejar el caso donde no se encontraron resultados
                    val dialog = StatusDialogFragment()
                    // Shown when getArticulos returns nothing; its exceptions go to the toast
                    // below instead.
                    dialog.setStatusText("ARTÍCULO NO ENCONTRADO")
                    dialog.show(childFragmentManager, "status_dialog")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                showToast("PROBLEMAS BUSCANDO EL ARTÍCULO: ${e.message}")
            }
        }
    }
    /**
     * Uses requireContext, so it must only be called while the fragment is attached.
     */
    private fun showToast(s: String, duracion: Int = Toast.LENGTH_SHORT) {
        Toast.makeText(requireContext(), s, duracion).show()
    }
    override fun onItemClick(articulo: ArticulosData) {

    }
    fun showPrueba() {

    }
}
