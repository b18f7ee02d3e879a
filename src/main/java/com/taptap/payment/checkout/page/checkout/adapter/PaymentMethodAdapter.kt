/*
 * Renders a checkout list that mixes a product summary, payment channels, a view-all entry and an
 * offer line, and picks each row's view type from the runtime class of its PaymentItem. Callers
 * fill the list through setList, then push partial changes with notifyPaymentChannelCheck or
 * notifyPrice. Both of those post a payload, which sends the row through the three-argument bind
 * to refresh selection or price. Channel and view-all holders keep the last bound item and
 * position and pass them to the OnItemClickListener on tap. Binding a channel or view-all row also
 * sends a view event through CheckOutBusinessTrack.
 */
package com.taptap.payment.checkout.page.checkout.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.taptap.payment.checkout.R
import com.taptap.payment.checkout.net.entity.OfferEntity
import com.taptap.payment.checkout.net.entity.PaymentItem
import com.taptap.payment.checkout.net.entity.PaymentMethodWrapper
import com.taptap.payment.checkout.net.entity.PaymentViewAllChannelEntity
import com.taptap.payment.checkout.net.entity.ProductEntity
import com.taptap.payment.checkout.track.CheckOutBusinessTrack
import com.taptap.payment.protocol.bean.TapTapPriceBean

/**
 * dataList is the same MutableList object that is passed in, and setList and notifyPrice change it
 * in place, so a list given to the constructor is shared with the caller.
 */
class PaymentMethodAdapter(
    val dataList:MutableList<PaymentItem> = mutableListOf(),
    private val itemClickListener: OnItemClickListener): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Each callback receives the clicked view, the bound item and the position recorded at that
     * row's last full bind.
     */
    interface OnItemClickListener {
        fun onPaymentChannelClick(view: View, data: PaymentMethodWrapper, position: Int)

        fun onViewAllPaymentChannelClick(view: View, paymentViewAllChannelEntity: PaymentViewAllChannelEntity, position: Int)
    }

    /**
     * The values only need to be distinct. TapLinearItemDecoration compares against
     * TYPE_PAYMENT_VIEW_ALL_CHANNEL to leave out the divider under that row.
     */
    companion object {
        const val TYPE_PRODUCT_DETAIL = 0

        const val TYPE_PAYMENT_CHANNEL = 2

        const val TYPE_PAYMENT_VIEW_ALL_CHANNEL = 4

        const val TYPE_PAYMENT_OFFER = 5
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    /**
     * Matching is by runtime class. Any other PaymentItem gets RecyclerView.INVALID_TYPE, which
     * onCreateViewHolder turns into an empty NotSupportedViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        val item = dataList[position]
        return when {
            item is ProductEntity -> TYPE_PRODUCT_DETAIL
            item is PaymentMethodWrapper -> TYPE_PAYMENT_CHANNEL
            item is PaymentViewAllChannelEntity -> TYPE_PAYMENT_VIEW_ALL_CHANNEL
            item is OfferEntity -> TYPE_PAYMENT_OFFER
            else -> RecyclerView.INVALID_TYPE
        }
    }

    /**
     * Holds a bare View for unknown types; no onBindViewHolder branch binds into it.
     */
    class NotSupportedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class PaymentProductDetailViewHolder(private val v: PaymentProductDetailView):
        RecyclerView.ViewHolder(v) {

        fun setData(productEntity: ProductEntity) {
            v.update(productEntity)
        }

        /**
         * Refreshes only the two price texts and leaves the icon and names as they were bound.
         */
        fun updatePrice(productEntity: ProductEntity) {
            v.updatePrice(productEntity.formatPrice, productEntity.originPrice)
        }
    }

    inner class PaymentOfferViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
          fun setData(offerEntity: OfferEntity) {
              val offerText = itemView.findViewById<TextView>(R.id.offer_text)
              val format = itemView.context.getString(R.string.tc_page_payment_offer_detail)
              // The percent sign is added here, so an offer of 15 reaches the format string as
              // "15%".
              val dataText = String.format(format, "${offerEntity.offer}%")
              offerText.text = dataText
          }
    }

    inner class PaymentViewAllChannelViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        private var data: PaymentViewAllChannelEntity? = null

        private var position: Int = RecyclerView.NO_POSITION

        /**
         * The listener is attached once and reads data and position at click time, so each rebind
         * redirects it. Before the first bind, data is null and taps are ignored.
         */
        init {
            itemView.setOnClickListener { v ->
                data?.let {
                    itemClickListener.onViewAllPaymentChannelClick(v, it, position)
                }
            }
        }

        fun setData(paymentViewAllChannelEntity: PaymentViewAllChannelEntity, position: Int) {
            data = paymentViewAllChannelEntity
            this.position = position
            // Fires on every bind, including rebinds after scrolling and payload updates.
            CheckOutBusinessTrack.CheckoutPage.viewPaymentMethod("view_all_payment_methods")
        }
    }

    inner class PaymentMethodViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val channelName: TextView = itemView.findViewById(R.id.channel_name)
        private val channelIcon: ImageView = itemView.findViewById(R.id.channel_icon)
        private val channelHint: TextView = itemView.findViewById(R.id.channel_hint)
        private val over: View = itemView.findViewById(R.id.over)
        private val checkChannel: View = itemView.findViewById(R.id.check_channel)

        private var data: PaymentMethodWrapper? = null
        private var position: Int = RecyclerView.NO_POSITION

        init {
            itemView.setOnClickListener { v ->
                data?.let {
                    itemClickListener.onPaymentChannelClick(v, it, position)
                }
            }
        }

        private fun setAvailableChannel() {
            channelName.setTextColor(ContextCompat.getColor(itemView.context, com.taptap.payment.protocol.R.color.tc_TapInternational_Color_PrimaryWhite))
            channelHint.visibility = View.GONE
            over.visibility = View.GONE
            itemView.isEnabled = true
            checkChannel.background = ContextCompat.getDrawable(itemView.context, R.drawable.tc_payment_channel_checkbox_bg)
        }

        /**
         * Android does not deliver clicks to a disabled view, so an unavailable channel never
         * reaches onPaymentChannelClick. Both styles hide channelHint; only this one makes over
         * visible.
         */
        private fun setUnavailableChannel() {
            channelName.setTextColor(ContextCompat.getColor(itemView.context, com.taptap.payment.protocol.R.color.tc_TapInternational_Color_Black40))
            channelHint.visibility = View.GONE
            over.visibility = View.VISIBLE
            itemView.isEnabled = false
            checkChannel.background = ContextCompat.getDrawable(itemView.context, R.drawable.tc_payment_channel_checkbox_gray)
        }

        fun setData(paymentChannelEntity: PaymentMethodWrapper, position: Int) {
            this.data = paymentChannelEntity
            this.position = position

            channelName.text = paymentChannelEntity.paymentMethod.text

            channelIcon.let {
                val icon = paymentChannelEntity.paymentMethod.icon ?: ""
                it.load(icon)
            }

            // Selection sets isSelected on checkChannel, while the enabled styling sets that
            // view's background, so neither step undoes the other.
            setSelected(paymentChannelEntity)

            if (paymentChannelEntity.enabled) {
                setAvailableChannel()
            } else {
                setUnavailableChannel()
            }

            // The event value is the channel's method string, sent once per bind.
            CheckOutBusinessTrack.CheckoutPage.viewPaymentMethod(paymentChannelEntity.paymentMethod.method)
        }

        /**
         * Also called from the payload bind, where it reads selected from the current dataList
         * entry.
         */
        fun setSelected(paymentChannelEntity: PaymentMethodWrapper) {
            itemView.findViewById<View>(R.id.check_channel).isSelected = paymentChannelEntity.selected
        }

    }

    /**
     * The default super implementation forwards to the two-argument bind. Every payload update
     * therefore runs the full bind first and then reapplies price or selection. The payload object
     * is not read; the item comes from dataList by position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: List<Any>) {
        super.onBindViewHolder(holder, position, payloads)

        if (holder is PaymentProductDetailViewHolder) {
            val productDetail = dataList[position] as? ProductEntity
            productDetail?.let {
                holder.updatePrice(it)
            }
        } else if (holder is PaymentMethodViewHolder) {
            val paymentChannelEntity = dataList[position] as? PaymentMethodWrapper
            paymentChannelEntity?.let {
                holder.setSelected(it)
            }
        }
    }

    /**
     * Each branch checks the entry's class again with as?, so a holder paired with an entry of
     * another class is left unbound instead of throwing.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PaymentProductDetailViewHolder) {
            val productEntity = dataList[position] as? ProductEntity
            productEntity?.let {
                holder.setData(it)
            }
        } else if (holder is PaymentMethodViewHolder) {
            val paymentChannelEntity = dataList[position] as? PaymentMethodWrapper
            paymentChannelEntity?.let {
                holder.setData(it, position)
            }
        } else if (holder is PaymentViewAllChannelViewHolder) {
            val paymentViewAllChannelEntity = dataList[position] as? PaymentViewAllChannelEntity
            paymentViewAllChannelEntity?.let {
                holder.setData(it, position)
            }
        } else if (holder is PaymentOfferViewHolder) {
            val offer = dataList[position] as? OfferEntity
            offer?.let {
                holder.setData(it)
            }
        }

    }

    /**
     * Layouts are inflated against parent with attachToRoot false, which leaves attaching to the
     * RecyclerView. The product row is built in code and sets its own layout params.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when(viewType) {
            TYPE_PRODUCT_DETAIL -> {
                val v = PaymentProductDetailView(parent.context)
                return PaymentProductDetailViewHolder(v)
            }
            TYPE_PAYMENT_CHANNEL -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.tc_payment_channel_item, parent, false).rootView
                return PaymentMethodViewHolder(v)
            }
            TYPE_PAYMENT_VIEW_ALL_CHANNEL -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.tc_payment_view_all_channel, parent, false).rootView
                return PaymentViewAllChannelViewHolder(v)
            }
            TYPE_PAYMENT_OFFER -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.tc_payment_offer_detail_item, parent, false).rootView
                return PaymentOfferViewHolder(v)
            }
            else -> {
                val v = View(parent.context)
                return NotSupportedViewHolder(v)
            }
        }
    }

    /**
     * Replaces the contents of the owned list in place and rebinds all rows.
     */
    fun setList(dataList: List<PaymentItem>) {
        this.dataList.clear()
        this.dataList.addAll(dataList)
        notifyDataSetChanged()
    }

    /**
     * The wrapper is sent as a payload, which routes this row to the three-argument bind. That
     * bind reads selected from dataList[position], not from this argument.
     */
    fun notifyPaymentChannelCheck(position: Int, paymentChannelEntity: PaymentMethodWrapper) {
        notifyItemChanged(position, paymentChannelEntity)
    }

    /**
     * Only the first ProductEntity is updated, because the return inside the inline forEachIndexed
     * exits notifyPrice itself. A discountRate of 0 sets originPrice to null, and
     * PaymentProductDetailView then hides the struck-through price. Any other rate, such as 20,
     * shows price.originalPrice.
     */
    fun notifyPrice(price: TapTapPriceBean) {
        dataList.forEachIndexed { index, paymentItem ->
            if (paymentItem is ProductEntity) {
                paymentItem.formatPrice = price.formatPrice
                paymentItem.originPrice = if (price.discountRate == 0) null else price.originalPrice
                notifyItemChanged(index, paymentItem)
                return
            }
        }
    }

}
