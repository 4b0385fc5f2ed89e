/*
 * Shows the sold products in a list dialog. onCreate sets a title-less custom layout and attaches
 * SkuAdapter to its RecyclerView, and the adapter binds one row per entry of products. A tap on a
 * row dismisses the dialog, then creates a BillingHelper for that product's store id and connects
 * it.
 */
package com.peldador.billing.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.peldador.automation.BillingHelper
import com.peldador.automation.R
import com.peldador.automation.Resources

/**
 * Lists the subscription products the app sells. A tap on a row buys that product through
 * BillingHelper and closes the list.
 */
class SkuListDialog(private val context: Activity) : Dialog(context) {

    // Each product: its id in the store and the text of its row
    private val products = listOf(R.string.subs_12_month to "유료 이용권 (12개월 구독)")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature must come before setContentView, which is why the title is removed
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_basic_custom)

        findViewById<RecyclerView>(Resources.Id.dialogRecyclerView).layoutManager = LinearLayoutManager(context)
        findViewById<RecyclerView>(Resources.Id.dialogRecyclerView).adapter = SkuAdapter()
    }

    inner class SkuAdapter : RecyclerView.Adapter<SkuAdapter.SkuViewHolder>() {

        inner class SkuViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val layout: ConstraintLayout = view.findViewById(Resources.Id.skuLayout)
            val image: ImageView = view.findViewById(Resources.Id.skuImgView)
            val info: TextView = view.findViewById(Resources.Id.skuInfoText)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            SkuViewHolder(LayoutInflater.from(context).inflate(R.layout.item_sku_recyclerview, parent, false))

        override fun getItemCount() = products.size

        override fun onBindViewHolder(holder: SkuViewHolder, position: Int) {
            // Every row shows the same badge image, which Glide loads into the row's image view.
            Glide.with(context).load(R.drawable.diamond_badge_512px_freepik).into(holder.image)
            holder.info.text = products[position].second
            holder.layout.setOnClickListener {
                dismiss()
                // The first value of a product is a string resource id, resolved here into the
                // store id. The position captured at bind time stays valid because products is a
                // fixed list.
                BillingHelper(context, context.getString(products[position].first), false).connect()
            }
        }
    }
}
