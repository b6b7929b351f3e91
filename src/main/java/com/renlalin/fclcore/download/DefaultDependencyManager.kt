/*
 * What installs game versions into a profile's repository: the game itself (through
 * GameDownloadTask) with the loaders a modpack names.
 */
package com.renlalin.fclcore.download

import com.renlalin.fcl.game.FCLGameRepository
import com.renlalin.fclcore.task.Task

class DefaultDependencyManager(val repository: FCLGameRepository) {
    /** The task that installs game [gameVersion] with [loaders] (name to version) as version [name]. */
    fun gameBuilder(name: String, gameVersion: String, loaders: Map<String, String>): Task<*> =
        GameDownloadTask(repository.getRunDirectory(name), name, gameVersion, loaders)
}
