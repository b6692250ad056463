package com.mirivia.app720.app.features.catalog

import androidx.fragment.app.Fragment

/** Not part of this flavour: nothing opens it; the app screen only tests for it. */
class CatalogFragment : Fragment()
