package com.lanmetra.thechurchapp.handlers.favorites

import com.lanmetra.util.AppRuntime
import java.lang.reflect.Type

open class FavoritesHandlerRegistry {

    companion object {

        @JvmStatic
        fun getInstance(): FavoritesHandlerRegistry {
            return AppRuntime.instance.favoritesManager
        }
    }

    private val handlers = HashMap<String, FavoritesHandler>()

    protected open val handlerType: Type
        get() = FavoritesHandler::class.java

    /**
     * This runs during construction and reads the open handlerType, so an override must not depend
     * on subclass fields that are not yet set.
     */
    init {
        // The handler class comes from handlerType, so subclasses can supply their own
        @Suppress("UNCHECKED_CAST")
        val handlerConstructor = (this.handlerType as Class<FavoritesHandler>).getConstructor(FavoritesCategory::class.java)
        // Every handler comes from the same one-argument constructor, so a subclass's handlerType
        // must declare a public constructor taking FavoritesCategory.
        var handler: FavoritesHandler = handlerConstructor.newInstance(FavoritesCategory.APPS)
        handlers["apps"] = handler
        handler = handlerConstructor.newInstance(FavoritesCategory.MEDIA_ITEMS)
        handlers["mediaItems"] = handler
        handler = handlerConstructor.newInstance(FavoritesCategory.MEDIA_SERIES)
        handlers["mediaSeries"] = handler
    }

    fun getHandler(favoritesType: FavoritesCategory): FavoritesHandler? {
        return when (favoritesType) {
            FavoritesCategory.APPS -> handlers["apps"]
            FavoritesCategory.MEDIA_ITEMS -> handlers["mediaItems"]
            FavoritesCategory.MEDIA_SERIES -> handlers["mediaSeries"]
            else -> null
        }
    }
}
