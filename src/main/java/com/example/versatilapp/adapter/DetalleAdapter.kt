/*
 * Binds inventory lines into the same item layout used for articles, over a list that does not
 * change. A click passes the bound line to the optional listener.
 */
package com.example.versatilapp.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.example.versatilapp.data.InventariosDetalleData
import com.example.versatilapp.databinding.ItemArticuloBinding

class DetalleAdapter(private val detalles: List<InventariosDetalleData>) :
    RecyclerView.Adapter<DetalleAdapter.ViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(detalle: InventariosDetalleData)
    }

    private var listener: OnItemClickListener? = null

    class ViewHolder(val binding: ItemArticuloBinding) : RecyclerView.ViewHolder(binding.root)

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemArticuloBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val detalle = detalles[position]
        holder.binding.tvCodigo.text = detalle.art_codigo
        holder.binding.tvNombre.text = detalle.art_nombre
        // For example, existence 10 with a subtract of 3 shows CANTIDAD 3 and CONTEO 7.
        holder.binding.tvDetalle.text =
            "EXISTENCIA: ${detalle.invd_existencia}  CANTIDAD: ${detalle.invd_cantidad}  CONTEO: ${detalle.invd_conteo}"
        // The listener is looked up when the click happens; when none is set, the click is
        // ignored.
        holder.itemView.setOnClickListener { listener?.onItemClick(detalle) }
    }

    override fun getItemCount() = detalles.size
}
