package com.renlalin.fcl.sc
