"""The stage maps (game data 70 to 77 hold maps 2 to 9) and the stage layers (78 to 90, one per
stage), in the format Level.readHeader and Level.readTiles read; each cell is a Tile.read
record. Maps hold the ground, the obstacles and the spawn points; layers hold each stage's
people, creatures, boxes and loads."""
import struct

TILE = 32
FOOT = (12, 12)     # columns, rows of a map walked on foot
RIVER = (4, 24)     # columns, rows of a vehicle stage's river

# Unit types (also their frames): 1 person, 2 guard, 3 dog, 5 red creature, 7 boss,
# 10 box of gold, 11 box with an item, 12 crate, 52 sack, 55 cage with a prisoner,
# 20 tree, 21 rock, 22 wall, 23 bush, 24 rock in the water.


def cells(columns, rows, floors, units):
    """One Tile.read record per cell: floor frame, then the units whose place lies in the cell."""
    grid = [[] for _ in range(columns * rows)]
    for kind, x, y in units:
        grid[y // TILE * columns + x // TILE].append((kind, x % TILE, y % TILE))
    data = b''
    for index, placed in enumerate(grid):
        floor = -1 if floors is None else floors(index % columns, index // columns)
        data += struct.pack('bB', floor, len(placed))
        for kind, dx, dy in placed:
            data += struct.pack('BBB', kind, dx, dy)
    return data


def header(size, spawn, points):
    data = b'DAH\x04' + struct.pack('<hhhh', size[0] * TILE, size[1] * TILE, spawn[0], spawn[1])
    if points is None:
        return data + b'\0'
    data += struct.pack('b', len(points) - 1)
    return data + b''.join(struct.pack('<hh', x, y) for x, y in points)


def game_map(size, spawn, points, floors, obstacles):
    return header(size, spawn, points) + struct.pack('bbbb', TILE, TILE, size[0], size[1]) + cells(size[0], size[1], floors, obstacles)


def layer(size, spawn, units):
    return header(size, spawn, None) + b'\0\0\0\0' + cells(size[0], size[1], None, units)


def grass(column, row):
    return 100 + (column + row) % 2


def water(column, row):
    return 102 + row % 2


FOOT_POINTS = [(16, 16), (352, 16), (16, 340), (352, 340)]
RIVER_POINTS = [(x, y) for y in range(40, 720, 80) for x in (8, 104)]

FOOT_MAPS = {
    2: [(20, 60, 40), (20, 300, 40), (21, 100, 250), (22, 240, 100), (23, 40, 200), (20, 330, 300)],
    4: [(20, 40, 40), (20, 320, 40), (21, 240, 280), (23, 100, 120), (22, 60, 320)],
    5: [(22, 0, 120), (22, 32, 120), (22, 64, 120), (22, 96, 120), (22, 256, 230), (22, 288, 230),
        (22, 320, 230), (22, 352, 230), (20, 200, 60)],
    7: [(20, 50, 50), (20, 300, 60), (21, 150, 300), (23, 300, 280)],
    8: [(20, 40, 50), (20, 320, 50), (21, 60, 300), (22, 260, 310), (23, 180, 60)],
}
RIVER_MAPS = {
    3: [(24, 10, 600), (24, 90, 420), (24, 30, 250), (24, 100, 120)],
    6: [(24, 90, 640), (24, 20, 480), (24, 70, 300), (24, 10, 100)],
    9: [(24, 20, 560), (24, 100, 380), (24, 50, 200), (24, 90, 60)],
}


def maps():
    result = {}
    for number, obstacles in FOOT_MAPS.items():
        result[68 + number] = game_map(FOOT, (176, 176), FOOT_POINTS, grass, obstacles)
    for number, obstacles in RIVER_MAPS.items():
        result[68 + number] = game_map(RIVER, (52, 720), RIVER_POINTS, water, obstacles)
    return result


def spread(kind, places):
    return [(kind, x, y) for x, y in places]


FOOT_SPAWN = (176, 176)
RIVER_SPAWN = (52, 720)

# stage index: (layer resource, foot or river, spawn, units)
STAGE_LAYERS = {
    0: (78, FOOT, FOOT_SPAWN, spread(1, [(120, 120), (230, 120), (120, 230), (240, 230), (176, 100), (90, 150), (260, 140),
                                         (176, 270), (60, 60), (300, 70), (290, 300)])
        + spread(2, [(40, 300), (340, 200)]) + spread(3, [(340, 340)]) + spread(10, [(40, 100), (340, 120)])
        + spread(11, [(150, 330)])),
    1: (83, FOOT, FOOT_SPAWN, spread(1, [(120, 60), (200, 30), (300, 120), (60, 160), (160, 260), (320, 250)])
        + spread(2, [(250, 200), (80, 300), (330, 340)]) + spread(3, [(30, 250), (200, 330)])
        + spread(5, [(330, 60), (130, 330)]) + [(55, 60, 90), (10, 260, 60)]),
    3: (85, FOOT, (40, 40), spread(2, [(150, 40), (60, 190), (330, 160), (180, 300)]) + spread(3, [(250, 90)])
        + [(11, 120, 180)]),
    6: (88, FOOT, FOOT_SPAWN, spread(1, [(100, 90), (280, 250)]) + spread(2, [(300, 120)]) + spread(3, [(90, 290)])
        + spread(5, [(230, 330)]) + spread(10, [(40, 160), (330, 40)]) + spread(11, [(160, 60)])),
    7: (89, FOOT, FOOT_SPAWN, spread(5, [(120, 60), (300, 100), (60, 250), (320, 330), (180, 300)])
        + spread(1, [(250, 60), (90, 180)]) + spread(2, [(290, 240)]) + [(11, 200, 120)]),
    9: (79, FOOT, FOOT_SPAWN, spread(1, [(100, 40), (180, 40), (260, 60), (330, 120), (40, 160), (120, 250), (230, 240),
                                         (320, 200), (70, 330), (180, 330), (300, 340), (250, 130)])
        + spread(2, [(60, 90), (320, 290), (150, 200)]) + spread(3, [(30, 300), (340, 40)])
        + spread(10, [(220, 100)]) + [(55, 120, 120)]),
    10: (80, FOOT, FOOT_SPAWN, spread(1, [(100, 60), (280, 60), (60, 200), (300, 300)]) + spread(2, [(220, 150), (120, 300),
                                                                                                    (330, 180)])
         + spread(3, [(40, 330), (200, 40)]) + spread(5, [(340, 340), (150, 230)]) + spread(11, [(160, 100)])),
    12: (82, FOOT, FOOT_SPAWN, spread(7, [(300, 300)]) + spread(2, [(100, 80), (250, 100), (80, 280)])
         + spread(3, [(200, 330)]) + spread(10, [(320, 60)])),
    2: (84, RIVER, RIVER_SPAWN, spread(12, [(20, 640), (80, 590), (40, 520), (90, 460), (20, 390), (70, 330), (30, 260),
                                           (90, 190)])
        + spread(52, [(60, 560), (20, 440), (100, 300), (50, 130)]) + spread(1, [(80, 400), (40, 90)])),
    4: (86, RIVER, RIVER_SPAWN, spread(52, [(30, 660), (90, 600), (50, 540), (20, 470), (100, 420), (60, 360), (30, 290),
                                           (90, 230), (40, 170), (80, 110), (30, 60)])
        + spread(12, [(70, 500), (40, 200)]) + spread(2, [(100, 330)])),
    5: (87, RIVER, RIVER_SPAWN, spread(1, [(30, 650), (90, 560), (50, 470), (20, 380), (80, 290)])
        + spread(5, [(60, 610), (30, 510), (90, 330), (40, 150)]) + spread(3, [(70, 420), (100, 220)])
        + spread(2, [(20, 100)])),
    8: (90, RIVER, RIVER_SPAWN, spread(5, [(40, 650), (90, 590), (20, 520), (70, 450), (100, 380), (30, 300), (80, 220),
                                          (50, 140)])
        + spread(12, [(60, 560), (20, 250)])),
    11: (81, RIVER, RIVER_SPAWN, spread(1, [(40, 640), (90, 480), (30, 300)]) + spread(5, [(80, 560), (20, 400), (70, 180)])),
}


def layers():
    return dict((resource, layer(size, spawn, units)) for resource, size, spawn, units in STAGE_LAYERS.values())
