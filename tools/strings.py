"""The game's texts: string table 5 (language choice, opening page, credits) and one table per
language (records 6 to 10). Lines are broken by hand to fit the 128-pixel screen; '\n~' ends a
page. The long texts are in English in every language; the labels are translated."""

LANGUAGES = ['en', 'de', 'fr', 'it', 'es']

TABLE5 = (['English\nDeutsch\nFrançais\nItaliano\nEspañol']
          + ['Select', 'Wählen', 'Choisir', 'Scegli', 'Elegir']
          + ['Exit', 'Ende', 'Quitter', 'Esci', 'Salir']
          + ['Back', 'Zurück', 'Retour', 'Indietro', 'Atrás']
          + ['Language', 'Sprache', 'Langue', 'Lingua', 'Idioma']
          + ['Welcome!\n\nLead people out,\ncatch the wild ones\nand ride the river.\n\nChoose your\nlanguage next.',
             'CREDITS\n\nA game for phones\nwith MIDP 2.0\n\nDesign\nThe game team\n\nCode\nThe game team\n\n'
             'Thank you\nfor playing!'])

LABELS = {
    1: ['New game\nContinue\nQuit', 'Neues Spiel\nWeiter\nEnde', 'Nouveau\nContinuer\nQuitter',
        'Nuova partita\nContinua\nEsci', 'Nuevo juego\nSeguir\nSalir'],
    2: ['Slot ', 'Platz ', 'Place ', 'Posto ', 'Hueco '],
    3: ['Stage ', 'Stufe ', 'Niveau ', 'Livello ', 'Fase '],
    4: ['Slot 5     Stage 13', 'Platz 5    Stufe 13', 'Place 5   Niveau 13', 'Posto 5 Livello 13',
        'Hueco 5     Fase 13'],
    6: ['Play\nShop\nSound\nHelp\nCredits\nQuit', 'Spielen\nLaden\nTon\nHilfe\nCredits\nEnde',
        'Jouer\nBoutique\nSon\nAide\nCrédits\nQuitter', 'Gioca\nNegozio\nAudio\nAiuto\nCrediti\nEsci',
        'Jugar\nTienda\nSonido\nAyuda\nCréditos\nSalir'],
    7: ['Resume\nBriefing\nStats\nShop\nSound\nHelp\nQuit stage',
        'Weiter\nAuftrag\nWerte\nLaden\nTon\nHilfe\nStufe beenden',
        'Reprendre\nMission\nBilan\nBoutique\nSon\nAide\nQuitter',
        'Riprendi\nMissione\nDati\nNegozio\nAudio\nAiuto\nEsci',
        'Seguir\nMisión\nDatos\nTienda\nSonido\nAyuda\nSalir'],
    8: ['empty', 'leer', 'vide', 'vuoto', 'vacío'],
    9: ['Question', 'Frage', 'Question', 'Domanda', 'Pregunta'],
    11: ['Sound', 'Ton', 'Son', 'Audio', 'Sonido'],
    12: ['More', 'Mehr', 'Suite', 'Altro', 'Más'],
    13: ['OK', 'OK', 'OK', 'OK', 'OK'],
    14: ['Back', 'Zurück', 'Retour', 'Indietro', 'Atrás'],
    15: ['Back', 'Zurück', 'Retour', 'Indietro', 'Atrás'],
    16: ['Select', 'Wählen', 'Choisir', 'Scegli', 'Elegir'],
    17: ['on', 'an', 'oui', 'sì', 'sí'],
    18: ['off', 'aus', 'non', 'no', 'no'],
    19: ['Yes', 'Ja', 'Oui', 'Sì', 'Sí'],
    20: ['No', 'Nein', 'Non', 'No', 'No'],
    21: ['Menu', 'Menü', 'Menu', 'Menu', 'Menú'],
    22: ['Stats', 'Werte', 'Bilan', 'Dati', 'Datos'],
    23: ['Rescued', 'Gerettet', 'Sauvés', 'Salvati', 'Salvados'],
    24: ['Taken', 'Geholt', 'Pris', 'Presi', 'Cogidos'],
    25: ['Done', 'Erledigt', 'Faits', 'Fatti', 'Hechos'],
    26: ['Caught', 'Gefangen', 'Attrapés', 'Presi', 'Atrapados'],
    54: ['Shop', 'Laden', 'Boutique', 'Negozio', 'Tienda'],
    76: ['Save slots', 'Spielstände', 'Sauvegardes', 'Salvataggi', 'Partidas'],
    78: ['Gold ', 'Gold ', 'Or ', 'Oro ', 'Oro '],
    79: ['Price', 'Preis', 'Prix', 'Prezzo', 'Precio'],
    82: ['Exit', 'Ende', 'Quitter', 'Esci', 'Salir'],
    83: ['of', 'von', 'sur', 'di', 'de'],
    85: ['Paused', 'Pause', 'Pause', 'Pausa', 'Pausa'],
    86: ['Resume', 'Weiter', 'Reprendre', 'Riprendi', 'Seguir'],
}

HELP = ('HOW TO PLAY\n\nArrows or 2 4 6 8\nwalk. 5 acts on\nwhat stands in front:\nit leads a person\n'
        'out, opens a box, or\ncatches with the\nitem in hand.\n7 and 9 choose the\nitem in hand.\n~'
        'Lead people to the\nexit, three at a\ntime, with empty\nhands. Guards who\nsee you raise the\n'
        'alarm; at full\nalarm more come.\nWhen the goal is\nmet, walk onto the\nexit to leave.\n~'
        'On the river the\nboat rides upward.\nArrows steer, 7 and\n9 take what is in\nfront or behind,\n'
        '5 brakes and drops\nthe load off, 0\nhurries. Mind the\nfuel!')

STAGES = [
    ('Stage 1\nThe park', 'Lead ten of the\npeople and guards\nto the exit. Walk up\nbehind a guard who\n'
     'has not seen you.\nEach one you catch\ninstead is lost.'),
    ('Stage 2\nThe market', 'Ten in all: lead\nthem out or catch\nthem. Those who run\noff at the alarm are\n'
     'gone for good.'),
    ('Stage 3\nDown river', 'Take ten loads on\nboard and drop them\noff before the\nriver ends.'),
    ('Stage 4\nThe escape', 'Nobody to lead out\nthis time: reach the\nexit at the far end\nof the yard.'),
    ('Stage 5\nSupplies', 'Pick up eight sacks\nfrom the water. A\nsack that drifts by\nis lost.'),
    ('Stage 6\nThe flood', 'Take ten people and\nanimals out of the\nwater.'),
    ('Stage 7\nRound up', 'Catch everyone in\nthe square with the\nright items. Buy\nthem in the shop.'),
    ('Stage 8\nWild things', 'Catch three of the\nred creatures before\nthey run away.'),
    ('Stage 9\nThe swarm', 'Take six red\ncreatures out of the\nriver.'),
    ('Stage 10\nThe big park', 'Lead ten people out\nof the park.'),
    ('Stage 11\nMarket day', 'Catch eight of the\npeople, guards and\nanimals.'),
    ('Stage 12\nLast river', 'Take everyone out\nof the river.'),
    ('Stage 13\nThe boss', 'The boss is here.\nSneak up behind and\nlead the boss to the\nexit.'),
]

ITEMS = [
    ('Hands', 'Empty hands lead\na person out.'),
    ('Rope', 'Ties up people\nand guards.'),
    ('Net', 'Catches animals\nand creatures.'),
    ('Dart', 'Puts guards and\nanimals to sleep.'),
    ('Bait', 'Lures animals\nand creatures.'),
    ('Whistle', 'Stops anyone who\nhears it.'),
    ('Snare', 'Holds a red\ncreature.'),
    ('Sack', 'Bags people and\nanimals.'),
    ('Lasso', 'Catches guards.\nThe boss must be\nled out, not caught.\nFound in boxes.'),
    ('Flash', 'Stuns anyone.\nFound in boxes.'),
]


def language_table(language):
    index = LANGUAGES.index(language)
    strings = {0: HELP, 5: 'This slot holds a\ngame. Start a new\none in it?', 10: 'Stage failed.\nTry it again?',
               27: 'Stage complete!\nGo on to the\nnext stage?', 75: 'Buy it?', 77: 'Really quit?',
               80: 'Goal reached!', 81: '', 84: 'Go to the exit', 87: 'THE END\n\nEveryone is safe\nand the boss is\n'
               'led out. Well done!\n\nThank you for\nplaying.'}
    for number, texts in LABELS.items():
        strings[number] = texts[index]
    for stage, (title, briefing) in enumerate(STAGES):
        strings[28 + stage] = title
        strings[41 + stage] = briefing
    for item, (name, text) in enumerate(ITEMS):
        strings[55 + item] = name
        strings[65 + item] = text
    return [strings[i] for i in range(88)]
