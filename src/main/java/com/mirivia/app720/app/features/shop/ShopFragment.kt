package com.mirivia.app720.app.features.shop

import androidx.fragment.app.Fragment

/** Not part of this flavour: nothing opens it; the app screen only tests for it. */
class ShopFragment : Fragment()
