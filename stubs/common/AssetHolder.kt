// Stand-in: the made-up common.AssetHolder that VocaApplication hands the app's AssetManager to.
package common

import android.content.res.AssetManager

object AssetHolder {
    var assets: AssetManager? = null
}
