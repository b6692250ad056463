package com.mirivia.app720.app.features.memory

import android.animation.Animator
import android.animation.AnimatorInflater
import android.content.Context
import android.view.View
import com.facebook.drawee.view.SimpleDraweeView
import com.mirivia.tribe_bnb.R

/**
 * One card of the memory board (layout memory_card): the face shows the card's image, the back
 * a plain colour. frontAnimator turns a face away, backAnimator turns the other face in.
 */
class MemoryCard(context: Context, view: View) {
    val memoryCard: View = view
    val viewFront: View? = view.findViewById(R.id.viewFront)
    val viewBack: View? = view.findViewById(R.id.viewBack)
    val frontImage: SimpleDraweeView = view.findViewById(R.id.frontImage)
    val imageViewBack: SimpleDraweeView = view.findViewById(R.id.imageViewBack)
    val frontAnimator: Animator = AnimatorInflater.loadAnimator(context, R.animator.card_flip_out)
    val backAnimator: Animator = AnimatorInflater.loadAnimator(context, R.animator.card_flip_in)
    var isFlipped = false
    var isMatched = false
    var path = ""
}
