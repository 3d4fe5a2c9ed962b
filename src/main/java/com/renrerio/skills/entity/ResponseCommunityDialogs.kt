package com.renrerio.skills.entity

/**
 * Server API response object containing community chats information
 */
class ResponseCommunityDialogs(dialogs: List<DialogItem>) : ResponseDialogs(dialogs)
