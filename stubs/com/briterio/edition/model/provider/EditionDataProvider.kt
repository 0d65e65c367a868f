// Stand-in for the host app's class of this name, because the host app's own code can't be had here.
package com.briterio.edition.model.provider

import com.briterio.edition.model.database.entity.Edition

class EditionDataProvider {
    var parentEdition: Edition? = null
}
