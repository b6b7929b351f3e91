/*
 * The activity the package installer answers. Filled by the self-update issue.
 */
package com.renlalin.fcl.sc

import android.app.Activity

class ScResultadoInstalacion : Activity()
