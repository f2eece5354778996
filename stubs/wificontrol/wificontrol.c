/* placeholder until the module stand-in arrives */
