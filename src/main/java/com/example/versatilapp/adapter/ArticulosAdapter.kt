/*
 * Shows each article's code, name and existence in a RecyclerView. A click passes the bound
 * article to the listener given to setOnItemClickListener.
 */
package com.example.versatilapp.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.example.versatilapp.data.ArticulosData
import com.example.versatilapp.databinding.ItemArticuloBinding

class ArticulosAdapter(private var articulos: List<ArticulosData>) :
    RecyclerView.Adapter<ArticulosAdapter.ViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(articulo: ArticulosData)
    }

    private var listener: OnItemClickListener? = null

    class ViewHolder(val binding: ItemArticuloBinding) : RecyclerView.ViewHolder(binding.root)

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    fun updateData(nuevos: List<ArticulosData>) {
        articulos = nuevos
        // Redraws every row, with no diffing of old against new.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemArticuloBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val articulo = articulos[position]
        holder.binding.tvCodigo.text = articulo.art_codigo
        holder.binding.tvNombre.text = articulo.art_nombre
        holder.binding.tvDetalle.text = "EXISTENCIA: ${articulo.exi_existencia}"
        // The listener is read at click time, so one set after binding still applies; when none is
        // set, a click does nothing.
        holder.itemView.setOnClickListener { listener?.onItemClick(articulo) }
    }

    override fun getItemCount() = articulos.size
}
