Stand-in media segment: it holds no pictures or sound, as nothing decodes them here.
